package dravedor.gdt.actions.os;

import dravedor.gdt.actions.os.pojo.DomainInfo;

/** Placeholder: completed by its issue. */
public class OSLoginPage {
	public DomainInfo open() {
		return null;
	}
}
