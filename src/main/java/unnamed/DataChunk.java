/*
 * Holds a tagged, labelled byte payload; getData and size treat a missing payload as empty, so
 * callers get a zero-length array instead of null, and clear drops label and payload but keeps the
 * tag.
 */
package unnamed;

public final class DataChunk
{
	public int tag = Integer.MIN_VALUE;
	public String label = null;

	private byte[] data = null;


	public DataChunk (int targetTag, String targetLabel, byte[] targetData)
	{
		this.tag = targetTag;
		this.label = targetLabel;
		this.data = targetData;
	}

	public final byte[] getData ()
	{
		if (this.data == null)
			return new byte[0];
		return this.data;
	}

	public final int size ()
	{
		return this.getData().length;
	}

	public final void clear ()
	{
		this.label = null;
		this.data = null;
	}
}
