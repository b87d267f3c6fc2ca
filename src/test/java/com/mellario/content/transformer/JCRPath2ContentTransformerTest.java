/*
 * Tests JCRPath2ContentTransformer, which maps file names under a repository path to Content only
 * once load() has run. createContent is overridden to supply DefaultContent.
 */
package com.mellario.content.transformer;

import static org.junit.Assert.*;

import com.mellario.content.*;
import com.mellario.content.impl.DefaultContent;
import com.mellario.jcr.JcrServer;
import org.junit.*;

public class JCRPath2ContentTransformerTest {
	@ClassRule
	public static JcrServer j = new JcrServer();

	static JCRPath2ContentTransformer transformer(String path) throws Exception {
		return j.conf(new JCRPath2ContentTransformer() {
			protected MutableContent createContent() {
				return new DefaultContent();
			}
		}, path);
	}

	@Test
	public void loadsEveryFileUnderPath() throws Exception {
		j.put("/t", "a", "x");
		JCRPath2ContentTransformer t = transformer("/t");
		// Before load nothing is mapped, even though the file already exists in the repository.
		assertNull(t.transform("a"));
		t.load();
		Content c = (Content) t.transform("a");
		assertEquals("a", c.getName());
		assertEquals("9dd4e461268c8034f5c8564e155c67a6", c.getMd5AsString());
		// lastModified is the file's jcr:content jcr:lastModified date in milliseconds.
		assertEquals(j.admin.getProperty("/t/a/jcr:content/jcr:lastModified").getDate().getTime(), c.getLastModified());
		assertNull(t.transform("b"));
	}

	@Test
	public void keepsContentWhenReloadFails() throws Exception {
		j.put("/k", "a", "x");
		JCRPath2ContentTransformer t = transformer("/k");
		t.load();
		// Changing the password makes the second load fail; the content loaded before must stay
		// available.
		t.setPasswd("x");
		t.load();
		assertNotNull(t.transform("a"));
	}
}
