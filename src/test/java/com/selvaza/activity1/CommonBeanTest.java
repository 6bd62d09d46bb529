/*
 * Checks that each query metacharacter, backslash included, gains one backslash while CJK text,
 * letters, digits, spaces and dots pass unchanged.
 */
package com.selvaza.activity1;

import static org.junit.Assert.assertEquals;

import com.selvaza.model.CommonBean;

import org.junit.Test;

public class CommonBeanTest {
	@Test
	public void escapesEachQueryMetacharacterAndNothingElse() {
		assertEquals("\\+\\-\\&\\|\\!\\(\\)\\{\\}\\[\\]\\^\\\"\\~\\*\\?\\:\\\\\\/",
				CommonBean.transformSolrMetacharactor("+-&|!(){}[]^\"~*?:\\/"));
		assertEquals("你好 abc 123.", CommonBean.transformSolrMetacharactor("你好 abc 123."));
	}
}
