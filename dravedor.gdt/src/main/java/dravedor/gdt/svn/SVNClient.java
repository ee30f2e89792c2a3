package dravedor.gdt.svn;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.io.dav.DAVRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.svn.SVNRepositoryFactoryImpl;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;
import org.tmatesoft.svn.core.io.ISVNEditor;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.diff.SVNDeltaGenerator;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNInfo;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.core.wc.SVNStatusType;
import org.tmatesoft.svn.core.wc.SVNWCUtil;

/**
 * SVN客户端：基于工作副本（ERP根目录）做版本标记
 */
public class SVNClient {

	private static final Logger log = Logger.getLogger(SVNClient.class);

	private static SVNClient instance;

	private final SVNClientManager clientManager;

	private SVNClient() {
		// 支持 file://、http(s)://、svn:// 协议的仓库
		FSRepositoryFactory.setup();
		DAVRepositoryFactory.setup();
		SVNRepositoryFactoryImpl.setup();
		clientManager = SVNClientManager.newInstance(SVNWCUtil.createDefaultOptions(true),
				SVNWCUtil.createDefaultAuthenticationManager());
	}

	public static synchronized SVNClient get() {
		if (instance == null) {
			instance = new SVNClient();
		}
		return instance;
	}

	public SVNClientManager getClientManager() {
		return clientManager;
	}

	/** 工作副本所在仓库的根地址 */
	public SVNURL getRepositoryRootURL(File file) throws SVNException {
		return clientManager.getWCClient().doInfo(file, SVNRevision.WORKING).getRepositoryRootURL();
	}

	/** 标记前检查：存在的文件必须已纳入版本控制且没有未提交的修改 */
	public void checkBeforeMark(File[] files) throws Exception {
		for (File file : files) {
			if (!file.exists()) {
				continue;
			}
			List<String> unversioned = new ArrayList<>();
			List<String> modified = new ArrayList<>();
			try {
				clientManager.getStatusClient().doStatus(file, SVNRevision.WORKING, SVNDepth.INFINITY, false, false, false, false, status -> {
					SVNStatusType type = status.getNodeStatus();
					if (type == SVNStatusType.STATUS_UNVERSIONED) {
						unversioned.add(status.getFile().getPath());
					} else if (type != SVNStatusType.STATUS_NORMAL && type != SVNStatusType.STATUS_NONE
							&& type != SVNStatusType.STATUS_IGNORED && type != SVNStatusType.STATUS_EXTERNAL) {
						modified.add(status.getFile().getPath());
					}
				}, null);
			} catch (SVNException e) {
				log.error("检查SVN状态错误", e);
				throw new Exception(String.format("%s未纳入SVN版本控制：%s", file.getPath(), e.getErrorMessage().getMessage()), e);
			}
			if (!unversioned.isEmpty()) {
				throw new Exception(String.format("以下文件未纳入SVN版本控制，请先提交：\n%s", String.join("\n", unversioned)));
			}
			if (!modified.isEmpty()) {
				throw new Exception(String.format("以下文件存在未提交的修改，请先提交：\n%s", String.join("\n", modified)));
			}
		}
	}

	/**
	 * 将工作副本中存在的文件复制到 仓库根/tags + tagPath 下（保持在工作副本中的相对路径），一次提交。
	 * 打包后修改过的文件（如版本号）以工作副本中的内容提交到标记中
	 */
	public void markTagByWC(File[] files, String tagPath, String message) throws Exception {
		File[] sources = Arrays.stream(files).filter(File::exists).toArray(File[]::new);
		if (sources.length == 0) {
			return;
		}
		File wcRoot = SVNWCUtil.getWorkingCopyRoot(sources[0], true);
		SVNURL rootURL = getRepositoryRootURL(wcRoot);
		String tagDir = "tags" + tagPath;
		Map<String, File> copies = new HashMap<>();
		Map<String, File> modified = new HashMap<>();
		for (File source : sources) {
			copies.put(SVNPathUtil.append(tagDir, relativePath(wcRoot, source)), source);
			clientManager.getStatusClient().doStatus(source, SVNRevision.WORKING, SVNDepth.INFINITY, false, false, false, false, status -> {
				if (status.getKind() == SVNNodeKind.FILE && status.getNodeStatus() == SVNStatusType.STATUS_MODIFIED) {
					modified.put(SVNPathUtil.append(tagDir, relativePath(wcRoot, status.getFile())), status.getFile());
				}
			}, null);
		}
		// 按目录层次排序，依次提交
		TreeSet<String> paths = new TreeSet<>(Comparator.comparing((String path) -> path.replace('/', '\0')));
		paths.addAll(copies.keySet());
		paths.addAll(modified.keySet());
		log.info(String.format("版本标记%s", rootURL.appendPath(tagDir, false)));

		SVNRepository repository = clientManager.createRepository(rootURL, true);
		ISVNEditor editor = clientManager.createRepository(rootURL, false).getCommitEditor(message, null);
		try {
			Deque<String> openDirs = new ArrayDeque<>();
			editor.openRoot(-1);
			openDirs.push("");
			for (String path : paths) {
				String parent = SVNPathUtil.removeTail(path);
				while (!SVNPathUtil.isAncestor(openDirs.peek(), parent)) {
					editor.closeDir();
					openDirs.pop();
				}
				// 打开或新建上级目录
				while (!openDirs.peek().equals(parent)) {
					String dir = SVNPathUtil.append(openDirs.peek(), SVNPathUtil.head(SVNPathUtil.getPathAsChild(openDirs.peek(), parent)));
					boolean copied = copies.keySet().stream().anyMatch(copy -> SVNPathUtil.isAncestor(copy, dir));
					if (copied || repository.checkPath(dir, -1) == SVNNodeKind.DIR) {
						editor.openDir(dir, -1);
					} else {
						editor.addDir(dir, null, -1);
					}
					openDirs.push(dir);
				}
				File file = copies.containsKey(path) ? copies.get(path) : modified.get(path);
				if (copies.containsKey(path)) {
					SVNInfo info = clientManager.getWCClient().doInfo(file, SVNRevision.WORKING);
					String copyFrom = info.getURL().getPath().substring(rootURL.getPath().length());
					if (info.getKind() == SVNNodeKind.DIR) {
						editor.addDir(path, copyFrom, info.getRevision().getNumber());
						openDirs.push(path);
						continue;
					}
					editor.addFile(path, copyFrom, info.getRevision().getNumber());
				} else {
					editor.openFile(path, -1);
				}
				String checksum = null;
				if (modified.containsKey(path)) {
					editor.applyTextDelta(path, null);
					try (InputStream in = new FileInputStream(file)) {
						checksum = new SVNDeltaGenerator().sendDelta(path, in, editor, true);
					}
				}
				editor.closeFile(path, checksum);
			}
			while (!openDirs.isEmpty()) {
				editor.closeDir();
				openDirs.pop();
			}
			editor.closeEdit();
		} catch (Exception e) {
			editor.abortEdit();
			throw e;
		}
	}

	private static String relativePath(File wcRoot, File file) {
		return wcRoot.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
	}
}
