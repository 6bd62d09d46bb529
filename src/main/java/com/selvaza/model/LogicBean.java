/*
 * Posts each call form-encoded to the base URL plus a path and returns the whole body decoded as
 * UTF-8. addKnowledge only checks that a body arrived; any IOException, error status included,
 * becomes null.
 */
package com.selvaza.model;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Client of the knowledge server. Its base URL is the system property "selvaza.server", by
 * default http://localhost:8080/.
 */
public class LogicBean {
	private static final String ENCODING = "UTF-8";

	public String getHello() {
		return request("hello", "");
	}

	public String getAnswer(String question) {
		return request("answer", "question=" + encode(question));
	}

	public boolean addKnowledge(String question, String answer) {
		return request("addKnowledge", "question=" + encode(question)
				+ "&answer=" + encode(answer)) != null;
	}

	/** POSTs the form parameters and returns the response body, or null when the request fails. */
	private String request(String path, String params) {
		try {
			// The property is read per request, so a new value applies at once; the base needs a
			// trailing / since the path is appended directly.
			URL url = new URL(System.getProperty("selvaza.server",
					"http://localhost:8080/") + path);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			try {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded; charset=" + ENCODING);
				OutputStream out = connection.getOutputStream();
				out.write(params.getBytes(ENCODING));
				out.close();
				// HttpURLConnection throws IOException here for an error status, so a 404 or 500
				// also gives null.
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				// The whole body is collected before decoding, so a UTF-8 character split across
				// two 1024-byte reads still decodes whole.
				for (int n; (n = in.read(buffer)) != -1;) {
					body.write(buffer, 0, n);
				}
				in.close();
				return body.toString(ENCODING);
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			return null;
		}
	}

	private static String encode(String text) {
		try {
			return URLEncoder.encode(text, ENCODING);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
