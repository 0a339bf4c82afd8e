package valvadex.lang.step;

/**
 * Marks where a stack sample (ActiveStackPack1) was taken while the transaction ran.
 */
public class ActiveStackStep extends Step {
	public long activeStackId;
	public boolean hasCallstack;

	public ActiveStackStep(long activeStackId) {
		this.activeStackId = activeStackId;
	}

	/**
	 * Appended last on this step's line in Step.toBytes.
	 */
	protected String detail() {
		return "activeStackId=" + activeStackId + " hasCallstack=" + hasCallstack;
	}
}
