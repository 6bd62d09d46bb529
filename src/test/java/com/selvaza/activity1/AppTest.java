/*
 * Drives the chat and teach screens under Robolectric against a knowledge server on a free local
 * port, started and stopped around each test. Tests type and click, call awaitServer, then read
 * the history adapter's bubbles or the latest toast; the server's store lasts one test only.
 */
package com.selvaza.activity1;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import knowledge.KnowledgeServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The app's jobs through its activities, against the knowledge server stand-in from stubs/. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
	/**
	 * The server returns this for /hello; the chat shows it as a received bubble.
	 */
	private static final String GREETING = "你好，我是你的聊天伙伴。";
	/**
	 * The chat's reply when the server finds no stored question matching, which it signals with an
	 * empty body.
	 */
	private static final String FALLBACK = "亲爱的，好男人都是好女人调教出来的，我还在成长中，你可以教教我这句话该怎样回答。";
	/**
	 * Shown as a chat reply and as a teach toast when no active network is reported.
	 */
	private static final String NO_NETWORK = "没有检测到可用网络连接。";
	private final Context context = RuntimeEnvironment.getApplication();
	private HttpServer server;

	@Before
	public void startServer() throws Exception {
		server = KnowledgeServer.start(0, GREETING);
		// LogicBean reads this property at each request, so it must be set before any activity
		// opens.
		System.setProperty("selvaza.server", "http://localhost:" + server.getAddress().getPort() + "/");
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private void takeNetworkAway() {
		// With no active NetworkInfo, CommonBean.IsHaveInternet returns false.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
	}

	/** Waits for the requests that the app queued on AsyncTask's serial executor, then runs their results. */
	private static void awaitServer() throws Exception {
		// An empty task queued behind all earlier ones; the serial executor runs tasks in order,
		// so get() returns only after every earlier request finished.
		FutureTask<Void> queued = new FutureTask<>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(queued);
		queued.get();
		// Runs the main-thread work those tasks posted without advancing the clock, so delayed
		// posts stay pending.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static MainActivity openChat() {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.selvaza.activity1");
		return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
	}

	private static void send(MainActivity chat, String text) {
		((EditText) chat.findViewById(R.id.text_editor)).setText(text);
		chat.findViewById(R.id.send_button).performClick();
	}

	/** The bubble view and text of each message in the chat history. */
	private static ArrayList<TextView> bubbles(MainActivity chat) {
		ListView history = chat.findViewById(R.id.chatting_history_lv);
		ListAdapter adapter = history.getAdapter();
		ArrayList<TextView> bubbles = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// A null convertView makes the adapter inflate a fresh row each time.
			bubbles.add(adapter.getView(i, null, history).findViewById(R.id.chatting_content_itv));
		}
		return bubbles;
	}

	private static int colour(View bubble) {
		return ((ColorDrawable) bubble.getBackground()).getColor();
	}

	private static TeachActivity openTeach() {
		return Robolectric.buildActivity(TeachActivity.class).setup().get();
	}

	private static void teach(TeachActivity teach, String question, String answer) {
		((EditText) teach.findViewById(R.id.text_editor_question)).setText(question);
		((EditText) teach.findViewById(R.id.text_editor_answer)).setText(answer);
		teach.findViewById(R.id.submitButton).performClick();
	}

	private static String toastText() {
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tvTextToast))
				.getText().toString();
	}

	/** Checks that the activity finished and started the other screen, and returns its intent. */
	private static Intent startedBy(Activity activity, Class<? extends Activity> next) {
		assertTrue(activity.isFinishing());
		// This is null when nothing was started, which then fails the test at the next line.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(next.getName(), intent.getComponent().getClassName());
		return intent;
	}

	@Test
	public void chatOpensAsLauncherAndShowsSentAndReceivedBubbles() throws Exception {
		MainActivity chat = openChat();
		ArrayList<View> titles = new ArrayList<>();
		chat.getWindow().getDecorView().findViewsWithText(titles, "Selvaza", View.FIND_VIEWS_WITH_TEXT);
		assertEquals(1, titles.size());

		send(chat, "你好吗?");
		assertEquals(1, bubbles(chat).size()); // the click returns before the answer does
		awaitServer();
		ArrayList<TextView> bubbles = bubbles(chat);
		// Two bubbles, not three: the greeting needs 1.5 s of looper time, which awaitServer does
		// not advance.
		assertEquals(2, bubbles.size());
		assertEquals("你好吗?", bubbles.get(0).getText().toString());
		assertEquals(FALLBACK, bubbles.get(1).getText().toString());
		assertEquals(0xFF90EE90, colour(bubbles.get(0)));
		assertEquals(0xFFD3D3D3, colour(bubbles.get(1)));
	}

	@Test
	public void blankInputAddsNothingAndClearsTheEditor() {
		MainActivity chat = openChat();
		// Space, tab, CR, LF and form feed all count as blank.
		send(chat, " \t\r\n\f ");
		assertEquals(0, bubbles(chat).size());
		assertEquals("", ((EditText) chat.findViewById(R.id.text_editor)).getText().toString());
	}

	@Test
	public void greetingShowsAfterOneAndAHalfSeconds() throws Exception {
		// This server greets only once the chat screen has opened, so an onCreate that waits for
		// the greeting gets none.
		CountDownLatch opened = new CountDownLatch(1);
		// Requests under /held/ reach this context, the longest matching prefix, and get the
		// greeting only if the latch opens within five seconds, else an empty body.
		server.createContext("/held/", exchange -> {
			try {
				byte[] body = (opened.await(5, TimeUnit.SECONDS) ? GREETING : "").getBytes(UTF_8);
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			exchange.close();
		});
		System.setProperty("selvaza.server", System.getProperty("selvaza.server") + "held/");
		MainActivity chat = openChat();
		// The latch is released only after openChat returns, once onCreate has run.
		opened.countDown();
		awaitServer();
		// 1400 ms of looper time shows nothing yet; 100 ms more, 1500 in all, brings the greeting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
		assertEquals(0, bubbles(chat).size());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(GREETING, bubbles(chat).get(0).getText().toString());
	}

	@Test
	public void serverDown() throws Exception {
		// With the server stopped, connections fail and LogicBean returns null.
		server.stop(0);
		MainActivity chat = openChat();
		awaitServer();
		// Two seconds passes the 1.5 s greeting delay, and still no bubble appears.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(0, bubbles(chat).size());

		TeachActivity teach = openTeach();
		teach(teach, "在吗", "在");
		awaitServer();
		// Shown after the teach request fails.
		assertEquals("服务器维护中，请稍后再试。", toastText());
	}

	@Test
	public void noNetwork() {
		takeNetworkAway();
		MainActivity chat = openChat();
		send(chat, "在吗");
		// The reply is already at index 1, after the sent message at 0, with no awaitServer call.
		assertEquals(NO_NETWORK, bubbles(chat).get(1).getText().toString());

		TeachActivity teach = openTeach();
		teach(teach, "在吗", "在");
		assertEquals(NO_NETWORK, toastText());
	}

	@Test
	public void teachThenChat() throws Exception {
		TeachActivity teach = openTeach();
		assertEquals("给我添加记忆!", toastText());
		teach(teach, "你叫什么名字?", "我叫(小明)!");
		assertEquals("给我添加记忆!", toastText()); // the click returns before the server does
		awaitServer();
		assertEquals("我知道了，亲爱的!", toastText());

		teach.findViewById(R.id.dialogue_image).performClick();
		Intent chatIntent = startedBy(teach, MainActivity.class);
		// Opened from the intent the teach screen started, not the launcher intent.
		MainActivity chat = Robolectric.buildActivity(MainActivity.class, chatIntent).setup().get();
		send(chat, "你叫什么名字?");
		awaitServer();
		send(chat, "今天天气");
		awaitServer();
		ArrayList<TextView> bubbles = bubbles(chat);
		// Bubbles alternate sent and received, so answers sit at 1 and 3; the question's ? and the
		// answer's parentheses, query metacharacters, survive the trip.
		assertEquals("我叫(小明)!", bubbles.get(1).getText().toString());
		assertEquals(FALLBACK, bubbles.get(3).getText().toString());

		// The teach icon finishes the chat and opens the teach screen.
		chat.findViewById(R.id.teach_image).performClick();
		startedBy(chat, TeachActivity.class);
	}

	@Test
	public void teachingWithABlankFieldSendsNothing() throws Exception {
		TeachActivity teach = openTeach();
		teach(teach, "你叫什么名字", " \n ");
		assertEquals("给我添加记忆!", toastText());
		MainActivity chat = openChat();
		send(chat, "你叫什么名字");
		awaitServer();
		// The fallback shows the pair with a blank answer was never stored.
		assertEquals(FALLBACK, bubbles(chat).get(1).getText().toString());
	}
}
