package valvadex.lang.pack;

import valvadex.lang.service.TxRecord;

/**
 * A finished transaction with its profile (Step.toBytes of its steps).
 */
public class TransactionPack extends AbstractPack {
	public TxRecord tx;
	/**
	 * A byte[] travels as one base64 JSON string.
	 */
	public byte[] profile;
}
