package dravedor.gdt.svn;

import java.io.File;

import org.tmatesoft.svn.core.SVNURL;

/** Placeholder: completed by its issue. */
public class SVNClient {
	public static SVNClient get() {
		return new SVNClient();
	}

	public SVNURL getRepositoryRootURL(File file) throws Exception {
		throw new UnsupportedOperationException();
	}

	public void checkBeforeMark(File[] files) throws Exception {
		throw new UnsupportedOperationException();
	}

	public void markTagByWC(File[] files, String tagPath, String message) throws Exception {
		throw new UnsupportedOperationException();
	}
}
