package dravedor.gdt.hql;

import dravedor.gdt.ProjectConstants;
import dravedor.gdt.util.ASTHelper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.antlr.v4.runtime.misc.ParseCancellationException;
import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.ParseTreeWalker;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.dom.ASTNode;
import org.hibernate.grammars.hql.HqlLexer;
import org.hibernate.grammars.hql.HqlParser;
import org.hibernate.grammars.hql.HqlParserBaseListener;

/**
 * Java代码中的一条Hql语句, 用Hibernate的HQL语法解析
 */
public class HQLStatement {

	/** 二进制包：层 layer_*.lyr、应用 *.app、插件 *.plugin、扩展 *.app.ext */
	private static final String PACKAGE_FILE = "layer_.+\\.lyr|.+\\.app|.+\\.plugin|.+\\.app\\.ext";

	private ICompilationUnit unit;

	private String hql;

	public HQLStatement(ICompilationUnit unit, ASTNode node) {
		this.unit = unit;
		// The HQL text is extracted once here; later parses reuse this string.
		this.hql = ASTHelper.getHql(node);
	}

	/**
	 * 语法检查, 语法错误或引用了未定义的表时抛出异常
	 */
	public void syntaxCheck() throws Exception {
		Set<String> tableNames;
		try {
			tableNames = parse(true);
		} catch (ParseCancellationException e) {
			// The message carries the line:column and ANTLR's error text produced by the strict
			// listener.
			throw new Exception(String.format("HQL语法错误(%s): %s", e.getMessage(), hql), e);
		}
		// The defined-table set is rebuilt on every check by walking the whole layers tree and
		// opening each matching archive.
		Set<String> definedTables = getDefinedTableNames();
		for (String tableName : tableNames) {
			// Names are compared exactly and case-sensitively. For example, file sys.user.xml
			// defines sys_user, and only that spelling passes.
			if (!definedTables.contains(tableName)) {
				throw new Exception(String.format("表%s未定义(%s): %s", tableName, unit.getElementName(), hql));
			}
		}
	}

	/**
	 * 获取Hql语句中引用的表名
	 */
	public Set<String> getTableNames() {
		return parse(false);
	}

	private Set<String> parse(boolean strict) {
		HqlLexer lexer = new HqlLexer(CharStreams.fromString(hql));
		HqlParser parser = new HqlParser(new CommonTokenStream(lexer));
		// Default listeners are removed in both modes, so lenient parsing prints nothing and lets
		// ANTLR recover from errors.
		lexer.removeErrorListeners();
		parser.removeErrorListeners();
		if (strict) {
			BaseErrorListener errorListener = new BaseErrorListener() {
				@Override
				public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line,
						int charPositionInLine, String msg, RecognitionException e) {
					// Throwing from the listener stops the parse at the first error instead of
					// allowing recovery.
					throw new ParseCancellationException(line + ":" + charPositionInLine + " " + msg);
				}
			};
			lexer.addErrorListener(errorListener);
			parser.addErrorListener(errorListener);
		}
		ParseTree tree = parser.statement();
		// A LinkedHashSet keeps first-seen order and drops repeated names.
		Set<String> tableNames = new LinkedHashSet<>();
		ParseTreeWalker.DEFAULT.walk(new HqlParserBaseListener() {
			@Override
			public void enterEntityName(HqlParser.EntityNameContext ctx) {
				tableNames.add(ctx.getText());
			}

			@Override
			public void enterJoinPath(HqlParser.JoinPathContext ctx) {
				// join 表名 别名 on ...
				if (ctx.path().getText().indexOf('.') == -1) {
					tableNames.add(ctx.path().getText());
				}
			}
		}, tree);
		return tableNames;
	}

	/**
	 * 各层tables目录下定义的表名(文件名去掉.xml, 点替换为下划线), 以及二进制包(层、应用、插件、扩展)中model/tables下定义的表名
	 */
	private static Set<String> getDefinedTableNames() throws IOException {
		File layersDir = new File(ProjectConstants.getBasePath(), "Project/Server/DravedorERP/WEB-INF/layers");
		Set<String> tableNames = new LinkedHashSet<>();
		if (!layersDir.isDirectory()) {
			// A missing layers directory yields an empty set, so syntaxCheck then reports the
			// first referenced table as undefined.
			return tableNames;
		}
		try (Stream<Path> files = Files.walk(layersDir.toPath())) {
			for (Path file : (Iterable<Path>) files::iterator) {
				String fileName = file.getFileName().toString();
				// An xml file counts when its direct parent folder is named tables, at any depth.
				if (fileName.endsWith(".xml") && file.getParent().getFileName().toString().equals("tables")) {
					tableNames.add(toTableName(fileName));
				} else if (Files.isRegularFile(file) && fileName.matches(PACKAGE_FILE)) {
					try (ZipFile zip = new ZipFile(file.toFile())) {
						// Only entries directly inside model/tables count; [^/]+ excludes deeper
						// folders.
						zip.stream().map(ZipEntry::getName).filter(name -> name.matches("model/tables/[^/]+\\.xml"))
								.forEach(name -> tableNames.add(toTableName(name.substring("model/tables/".length()))));
					}
				}
			}
		}
		return tableNames;
	}

	private static String toTableName(String fileName) {
		// Drops the last four characters, the .xml suffix, and turns the remaining dots into
		// underscores; for example, crm.order.xml gives crm_order.
		return fileName.substring(0, fileName.length() - 4).replace(".", "_");
	}
}
