/*
 * Singleton wrapper around an SVNKit client manager that tags files by copying them from the
 * working copy into the repository. checkBeforeMark, called separately, rejects any existing file
 * tree that holds unversioned or uncommitted items. markTagByWC copies each existing file to
 * tags<tagPath> under the repository root, keeping its path relative to the working copy root.
 * Each file is copied in its own commit.
 */
package dravedor.gdt.svn;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.io.dav.DAVRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.svn.SVNRepositoryFactoryImpl;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNCopySource;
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
		// The true flag makes the default options read-only, so the SVN configuration area is read
		// but not written.
		clientManager = SVNClientManager.newInstance(SVNWCUtil.createDefaultOptions(true),
				SVNWCUtil.createDefaultAuthenticationManager());
	}

	/**
	 * synchronized so that concurrent first calls create a single instance and register the
	 * repository factories only once.
	 */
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
			// Missing files are skipped, as markTagByWC also ignores them.
			if (!file.exists()) {
				continue;
			}
			List<String> unversioned = new ArrayList<>();
			List<String> modified = new ArrayList<>();
			try {
				// Walks the whole subtree at INFINITY depth. The handler sorts each entry into the
				// unversioned or modified list.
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
				// Any SVNException is reported as the file not being under version control, with
				// SVN's own message appended.
				throw new Exception(String.format("%s未纳入SVN版本控制：%s", file.getPath(), e.getErrorMessage().getMessage()), e);
			}
			// Checking stops at the first file with problems, and unversioned items are reported
			// before modified ones.
			if (!unversioned.isEmpty()) {
				throw new Exception(String.format("以下文件未纳入SVN版本控制，请先提交：\n%s", String.join("\n", unversioned)));
			}
			if (!modified.isEmpty()) {
				throw new Exception(String.format("以下文件存在未提交的修改，请先提交：\n%s", String.join("\n", modified)));
			}
		}
	}

	/**
	 * 将工作副本中存在的文件复制到 仓库根/tags + tagPath 下（保持在工作副本中的相对路径），如 svn copy 工作副本路径 URL。
	 * 复制的是工作副本中的内容：提交后未更新的混合版本、打包后修改过的文件（如版本号）都按工作副本中的样子进入标记
	 */
	public void markTagByWC(File[] files, String tagPath, String message) throws Exception {
		File[] sources = Arrays.stream(files).filter(File::exists).toArray(File[]::new);
		if (sources.length == 0) {
			return;
		}
		// The working copy root comes from the first source only, so all files must belong to that
		// same working copy for relativePath to stay inside it.
		File wcRoot = SVNWCUtil.getWorkingCopyRoot(sources[0], true);
		// tagPath is appended directly after tags, so it must begin with a slash; for example, /x
		// gives <root>/tags/x.
		SVNURL tagURL = getRepositoryRootURL(wcRoot).appendPath("tags" + tagPath, false);
		log.info(String.format("版本标记%s", tagURL));
		for (File source : sources) {
			// The arguments are copy rather than move, create missing parent folders, and fail
			// when the destination already exists. Tagging the same path twice therefore fails on
			// the second run.
			clientManager.getCopyClient().doCopy(
					new SVNCopySource[] { new SVNCopySource(SVNRevision.WORKING, SVNRevision.WORKING, source) },
					tagURL.appendPath(relativePath(wcRoot, source), false), false, true, true, message, null);
		}
	}

	private static String relativePath(File wcRoot, File file) {
		// For example, root /w/erp and file /w/erp/Project/a.xml give Project/a.xml. Separators
		// become slashes so the result can be appended to a URL.
		return wcRoot.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
	}
}
