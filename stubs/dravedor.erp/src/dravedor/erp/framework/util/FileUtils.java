/* 替身：代替厂商 Dravedor ERP 框架（stand-in for the maker's Dravedor ERP framework），只含插件调用的成员，读写 ERP 根目录下的描述文件。 */
package dravedor.erp.framework.util;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.dom4j.Document;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

public class FileUtils {

	public static Document readFileToDocument(File file) {
		try {
			SAXReader reader = new SAXReader();
			reader.setStripWhitespaceText(true);
			reader.setMergeAdjacentText(true);
			return reader.read(file);
		} catch (Exception e) {
			throw new RuntimeException(String.format("读取文件%s错误", file), e);
		}
	}

	public static void writeDocumentToFile(File file, Document document) {
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			XMLWriter writer = new XMLWriter(out, OutputFormat.createPrettyPrint());
			writer.write(document);
			writer.flush();
		} catch (IOException e) {
			throw new RuntimeException(String.format("写入文件%s错误", file), e);
		}
	}

	public static void copyDirectory(File srcDir, File destDir, FileFilter filter) throws IOException {
		org.apache.commons.io.FileUtils.copyDirectory(srcDir, destDir, filter);
	}

	public static void deleteDirectory(File dir) throws IOException {
		org.apache.commons.io.FileUtils.deleteDirectory(dir);
	}

	public static boolean deleteQuietly(File file) {
		return org.apache.commons.io.FileUtils.deleteQuietly(file);
	}
}
