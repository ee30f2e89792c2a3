/*
 * Checked exception that carries the complete captured Ant log together with the failing build's
 * message and cause.
 */
package dravedor.gdt.ant;

/**
 * Ant构建失败，带有构建的输出
 */
public class AntBuildFailException extends Exception {

	private static final long serialVersionUID = 1L;

	private String output;

	public AntBuildFailException(String message, String output, Throwable cause) {
		super(message, cause);
		this.output = output;
	}

	public String getOutput() {
		return output;
	}
}
