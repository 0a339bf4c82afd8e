package valvadex.agent.trace;

import valvadex.lang.step.Step;

/**
 * The steps of one transaction.
 */
public interface IProfileCollector {
	void addTail(Step step);

	/**
	 * Sent as TransactionPack.profile when the transaction ends.
	 */
	byte[] toBytes();

	int length();
}
