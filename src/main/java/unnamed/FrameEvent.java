/*
 * Holds one frame event's codes, counts, time, kind and flag, and writes them into a fresh
 * JSONObject through toJson.
 */
package unnamed;

import org.jcodec.PredictionWeightTable;
import org.jcodec.Size;
import org.json.JSONException;
import org.json.JSONObject;

class FrameEvent
{
	private short frameCode;
	private short frameIndex;
	private short frameCount;
	private long timestamp;
	private EventKind kind;
	private boolean flagged;

	public JSONObject toJson() throws JSONException
	{
		JSONObject jsonObject = new JSONObject();
		jsonObject.put(Size.I(""), frameCode);
		// The kind is written as its ordinal, so the JSON value follows the order of EventKind's
		// constants.
		jsonObject.put(PredictionWeightTable.I(""), kind.ordinal());
		jsonObject.put(Size.I(""), frameIndex);
		jsonObject.put(PredictionWeightTable.I(""), frameCount);
		jsonObject.put(Size.I(""), timestamp);
		// The flag key is written only when the flag is set; an unflagged event leaves the key out
		// rather than writing 0.
		if (flagged)
		{
			jsonObject.put(PredictionWeightTable.I(""), 1);
		}
		return jsonObject;
	}

	public FrameEvent(short frameCode, short frameIndex, short frameCount, long timestamp, EventKind kind, boolean flagged)
	{
		this.frameCode = frameCode;
		this.frameIndex = frameIndex;
		this.frameCount = frameCount;
		this.timestamp = timestamp;
		this.kind = kind;
		this.flagged = flagged;
	}

	public short getFrameCode()
	{
		return frameCode;
	}

	public long getTimestamp()
	{
		return timestamp;
	}

	public EventKind getKind()
	{
		return kind;
	}
}
