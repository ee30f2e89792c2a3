package dravedor.gdt.ant;

/** Placeholder: completed by its issue. */
public class AntBuildFailException extends Exception {
	private static final long serialVersionUID = 1L;

	public AntBuildFailException(String message) {
		super(message);
	}
}
