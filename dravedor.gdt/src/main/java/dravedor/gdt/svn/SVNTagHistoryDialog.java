package dravedor.gdt.svn;

import org.tmatesoft.svn.core.SVNURL;

/** Placeholder: completed by its issue. */
public class SVNTagHistoryDialog {
	public SVNTagHistoryDialog(SVNURL url) {
	}

	public void open() {
	}
}
