/*
 * Generates a .proto file into a temporary directory and checks it as exact text. Field numbers
 * follow declaration order, Java types map to proto scalars, and the List field is written as
 * UnKnown. The static serialVersionUID is left out. Writing to an existing file fails unless the
 * overwrite flag is passed. A blank path, an empty package, a null service or no classes are each
 * refused without creating the file.
 */
package com.cyvolio.netty.grpcserver.protobuf;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import org.junit.Test;

public class GenerateProtoFileTest {
	static class User {
		int id;
		Long uid;
		String name;
		boolean ok;
		Double d;
		float f;
		List<String> tags;
	}

	static class Item {
		static final long serialVersionUID = 1L;
		long n;
	}

	private static String read(File f) throws Exception {
		// Removing \r makes the comparison independent of the platform line separator.
		return new String(Files.readAllBytes(f.toPath()), "UTF-8").replace("\r", "");
	}

	private static void refused(String file, String pkg, String service, Class... classes) {
		try {
			new GenerateProtoFile(file, pkg, service).generateProtoFileByDTO(classes);
			fail();
		} catch (Exception expected) {
		}
	}

	@Test
	public void generate() throws Exception {
		File dir = Files.createTempDirectory("proto").toFile();
		File f = new File(dir, "shop.proto");
		// Package "com.x" yields package com.x.proto, java_package com.x.protobuf and outer class
		// ShopProto from the service name.
		String head = "syntax = \"proto3\";\n\npackage com.x.proto;\n\noption java_package = \"com.x.protobuf\";\n"
				+ "option java_outer_classname = \"ShopProto\";\n\n";
		String item = "message Item {\n\tint64 n = 1;\n}\n\n";
		try {
			new GenerateProtoFile(f.getPath(), "com.x", "Shop").generateProtoFileByDTO(User.class, Item.class);
			String all = head + "message User {\n\tint32 id = 1;\n\tint64 uid = 2;\n\tstring name = 3;\n\tbool ok = 4;\n"
					+ "\tdouble d = 5;\n\tfloat f = 6;\n\tUnKnown tags = 7;\n}\n\n" + item;
			assertEquals(all, read(f));
			// Generating again into the existing file without the flag must fail and leave the
			// content unchanged.
			refused(f.getPath(), "com.x", "Shop", Item.class);
			assertEquals(all, read(f));
			// The true flag allows overwriting, so the file now holds only Item.
			new GenerateProtoFile(f.getPath(), "com.x", "Shop", true).generateProtoFileByDTO(Item.class);
			assertEquals(head + item, read(f));
			File g = new File(dir, "g.proto");
			refused(" ", "com.x", "Shop", Item.class);
			refused(g.getPath(), "", "Shop", Item.class);
			refused(g.getPath(), "com.x", null, Item.class);
			refused(g.getPath(), "com.x", "Shop");
			assertFalse(g.exists());
		} finally {
			f.delete();
			dir.delete();
		}
	}
}
