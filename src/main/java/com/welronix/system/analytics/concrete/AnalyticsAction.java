package com.welronix.system.analytics.concrete;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * An action to be stored in the data. This can be a start session, end session
 * or an event.
 * 
 */
public abstract class AnalyticsAction {
	/**
	 * These type codes are the first byte of every record on the wire, so existing values must
	 * never be renumbered or reused.
	 */
	private static final int ACTION_START_SESSION = 1;
	private static final int ACTION_END_SESSION = 2;
	private static final int ACTION_PAUSE_SESSION = 3;
	private static final int ACTION_SET_USER_APP_INSTANCE_VALUE = 4;
	private static final int ACTION_EVENT = 5;
	private static final int ACTION_SET_VARIABLE = 6;
	private static final int ACTION_UPDATE_VARIABLE = 7;
	private static final int ACTION_RESUME_SESSION = 8;
	private static final int ACTION_BATCH_INFO = 9;

	protected long sessionID;
	private long timeStamp;

	/**
	 * Create an action.
	 * 
	 * @param sessionID
	 *            The session ID for the action.
	 */
	public AnalyticsAction(long sessionID) {
		this.sessionID = sessionID;
		timeStamp = System.currentTimeMillis();
	}

	/**
	 * Read an Action from the stream.
	 * 
	 * @param in
	 *            The stream to read from.
	 * @throws IOException
	 *             if there is a problem reading the stream.
	 */
	protected AnalyticsAction(DataInputStream in) throws IOException {
		// Time stamps are stored as whole seconds, so a round trip drops the milliseconds:
		// 1700000000999 ms is read back as 1700000000000.
		timeStamp = ((long) in.readInt()) * 1000;
		// Only 32 bits of the session ID are stored, so IDs outside the int range come back
		// truncated.
		sessionID = in.readInt();
	}

	/**
	 * Every record begins with this header: one type byte, then seconds as an int, then the
	 * session ID as an int. The stream constructor reads the last two, and the type byte is
	 * consumed by loadFromStream.
	 */
	protected void writeHeader(DataOutputStream out, int actionType)
			throws IOException {
		out.writeByte(actionType);
		// Casting seconds to int overflows for time stamps past the signed 32 bit range of
		// seconds.
		out.writeInt((int) (timeStamp / 1000));
		out.writeInt((int) sessionID);
	}

	abstract public void writeToStream(DataOutputStream out) throws IOException;

	/**
	 * Integers carry a two byte size prefix of 4 ahead of their value, and readInt skips that
	 * prefix without checking it.
	 */
	protected static void writeInt(DataOutputStream out, int x)
			throws IOException {
		out.writeShort(4);
		out.writeInt(x);
	}

	/**
	 * A null string is written as length 0, which readString turns back into an empty string, so
	 * null never survives a round trip.
	 */
	protected static void writeString(DataOutputStream out,
			boolean sizeIsOneByte, String s) throws IOException {
		if (s == null) {
			if (sizeIsOneByte) {
				out.writeByte(0);
			} else {
				out.writeShort(0);
			}
		} else {
			// The length counts bytes in the platform default charset, not characters. Longer
			// strings are cut to the most the size field can hold: 255 bytes for a one byte field
			// and 65535 bytes for a two byte field.
			byte[] stringAsBytes = s.getBytes();
			int length = Math.min(stringAsBytes.length, sizeIsOneByte ? 0xff : 0xffff);
			if(sizeIsOneByte){
				out.writeByte(length);
			}else{
				out.writeShort(length);
			}
			out.write(stringAsBytes, 0, length);
		}
	}

	protected static int readInt(DataInputStream in) throws IOException {
		in.readShort(); // Skip size
		return in.readInt();
	}

	protected static String readString(DataInputStream in, boolean sizeIsOneByte)
			throws IOException {
		String s = null;
		int size;
		if(sizeIsOneByte){
			// Masking treats the signed size as unsigned, so a stored byte of 0xC8 gives 200
			// rather than -56.
			size = 0xff & in.readByte();
		}else{
			size = 0xffff & in.readShort();
		}
		if (size == 0) {
			s = "";
		} else {
			byte[] stringAsBytes = new byte[size];
			// A single read may fill fewer bytes than asked, and the count it returns is not
			// checked here.
			in.read(stringAsBytes);
			s = new String(stringAsBytes);
		}
		return s;
	}

	/**
	 * Returns null when no type byte can be read, which marks the clean end of the data. Any
	 * failure after the type byte propagates as an IOException.
	 */
	public static AnalyticsAction loadFromStream(DataInputStream in)
			throws IOException {
		AnalyticsAction analyticsAction = null;
		byte actionType;
		try {
			actionType = in.readByte();
		} catch (IOException e) {
			// Got to the end of the data okay.
			return null;
		}
		// BatchInfo records have no case here, so reading one back throws the corrupt data
		// exception.
		switch (actionType) {
		case ACTION_START_SESSION:
			analyticsAction = new StartSessionAction(in);
			break;
		case ACTION_END_SESSION:
			analyticsAction = new EndSessionAction(in);
			break;
		case ACTION_PAUSE_SESSION:
			analyticsAction = new PauseSessionAction(in);
			break;
		case ACTION_SET_USER_APP_INSTANCE_VALUE:
			analyticsAction = new SetUserAppInstanceValueAction(in);
			break;
		case ACTION_EVENT:
			analyticsAction = new EventAction(in);
			break;
		case ACTION_SET_VARIABLE:
			analyticsAction = new SetVaraibleAction(in);
			break;
		case ACTION_UPDATE_VARIABLE:
			analyticsAction = new ChangeVaraibleAction(in);
			break;
		case ACTION_RESUME_SESSION:
			analyticsAction = new ResumeSessionAction(in);
			break;
		default:
			throw new IOException("Bad/corrupt data");
		}
		return analyticsAction;
	}

	static class StartSessionAction extends AnalyticsAction {
		public StartSessionAction(long sessionID) {
			super(sessionID);
		}

		/**
		 * Read a start Action from the stream.
		 * 
		 * @param in
		 *            The stream to read from.
		 * @throws IOException
		 *             if there is a problem reading the stream.
		 */
		protected StartSessionAction(DataInputStream in) throws IOException {
			super(in);
		}

		@Override
		public void writeToStream(DataOutputStream out) throws IOException {
			writeHeader(out, ACTION_START_SESSION);

		}

		@Override
		public String toString() {
			return "StartSession: " + sessionID;
		}
	}

	static class EndSessionAction extends AnalyticsAction {
		private final long sessionDuration;

		/**
		 * Create and end session action.
		 * 
		 * @param duration
		 *            The amount of time the session lasted.
		 * @param sessionID
		 *            The session ID.
		 */
		public EndSessionAction(long duration, long sessionID) {
			super(sessionID);
			sessionDuration = duration;
		}

		/**
		 * Read an end session Action from the stream.
		 * 
		 * @param in
		 *            The stream to read from.
		 * @throws IOException
		 *             if there is a problem reading the stream.
		 */
		protected EndSessionAction(DataInputStream in) throws IOException {
			super(in);
			// Durations are stored as whole seconds and multiplied back into milliseconds, so any
			// sub second part is lost.
			sessionDuration = (long) readInt(in) * 1000;
		}

		@Override
		public void writeToStream(DataOutputStream out) throws IOException {
			writeHeader(out, ACTION_END_SESSION);
			writeInt(out, (int) (sessionDuration / 1000));
		}

		@Override
		public String toString() {
			return "EndSession: " + sessionID + " Duration=" + sessionDuration;
		}

	}

	static class PauseSessionAction extends AnalyticsAction {
		private final long sessionDuration;

		/**
		 * Create a pause session action.
		 * 
		 * @param duration
		 *            The amount of time the session lasted.
		 * @param sessionID
		 *            The session ID.
		 */
		public PauseSessionAction(long duration, long sessionID) {
			super(sessionID);
			sessionDuration = duration;
		}

		/**
		 * Read a pause session Action from the stream.
		 * 
		 * @param in
		 *            The stream to read from.
		 * @throws IOException
		 *             if there is a problem reading the stream.
		 */
		protected PauseSessionAction(DataInputStream in) throws IOException {
			super(in);
			sessionDuration = (long) readInt(in) * 1000;
		}

		@Override
		public void writeToStream(DataOutputStream out) throws IOException {
			writeHeader(out, ACTION_PAUSE_SESSION);
			writeInt(out, (int) (sessionDuration / 1000));
		}

		@Override
		public String toString() {
			return "PauseSession: " + sessionID + " Duration=" + sessionDuration;
		}

	}

	static class ResumeSessionAction extends AnalyticsAction {
		/**
		 * Create a resume session action.
		 * 
		 * @param sessionID
		 *            The session ID.
		 */
		public ResumeSessionAction(long sessionID) {
			super(sessionID);
		}

		/**
		 * Read a resume session Action from the stream.
		 * 
		 * @param in
		 *            The stream to read from.
		 * @throws IOException
		 *             if there is a problem reading the stream.
		 */
		protected ResumeSessionAction(DataInputStream in) throws IOException {
			super(in);
		}

		// Resume actions are not written to the stream.
		@Override
		public void writeToStream(DataOutputStream out) throws IOException {
		}

		@Override
		public String toString() {
			return "ResumeSession: " + sessionID;
		}

	}

	static class SetUserAppInstanceValueAction extends AnalyticsAction {
		private final String name;
		private final String value;

		/**
		 * Create a SetUserAppInstanceValue action.
		 * 
		 * @param name
		 *            The name of the value.
		 * @param value
		 *            The value to be stored.
		 * @param sessionID
		 *            The session ID.
		 */
		public SetUserAppInstanceValueAction(String name, String value,
				long sessionID) {
			super(sessionID);
			this.name = name;
			this.value = value;
		}

		/**
		 * Create a SetUserAppInstanceValue action.
		 * 
		 * @param in
		 *            The stream to read from.
		 * @throws IOException
		 *             if there is a problem reading the stream.
		 */
		protected SetUserAppInstanceValueAction(DataInputStream in)
				throws IOException {
			super(in);
			name = readString(in, false);
			value = readString(in, false);
		}

		@Override
		public void writeToStream(DataOutputStream out) throws IOException {
			writeHeader(out, ACTION_SET_USER_APP_INSTANCE_VALUE);
			writeString(out, false, name);
			writeString(out, false, value);

		}

		@Override
		public String toString() {
			return "SetUserAppInstanceValue: " + name + " to " + value;
		}

	}

	static class SetVaraibleAction extends AnalyticsAction {
		private final String name;
		private final int value;

		/**
		 * Create a variable setting action
		 * 
		 * @param name
		 *            The name of the variable
		 * @param value
		 *            The value to set the variable to
		 * @param sessionID
		 *            The session ID
		 */
		public SetVaraibleAction(String name, int value, long sessionID) {
			super(sessionID);
			this.name = name;
			this.value = value;
		}

		/**
		 * Create a variable setting action from stream
		 * 
		 * @param in
		 *            The stream to read from
		 * @throws IOException
		 */
		protected SetVaraibleAction(DataInputStream in) throws IOException {
			super(in);
			name = readString(in, false);
			value = readInt(in);
		}

		@Override
		public void writeToStream(DataOutputStream out) throws IOException {
			writeHeader(out, ACTION_SET_VARIABLE);
			writeString(out, false, name);
			writeInt(out, value);
		}

		@Override
		public String toString() {
			return "SetVariable: " + name + " to " + value;
		}

	}

	/**
	 * Action that describes the change to the value of a vaiable.
	 */
	static class ChangeVaraibleAction extends AnalyticsAction {
		private final String name;
		private final int change;

		/**
		 * Create a variable changing action
		 * 
		 * @param name
		 *            The name of the variable
		 * @param change
		 *            The amount to change the varable by
		 * @param sessionID
		 *            The session ID
		 */
		public ChangeVaraibleAction(String name, int change, long sessionID) {
			super(sessionID);
			this.name = name;
			this.change = change;
		}

		/**
		 * Create a variable changing action from a stream
		 * 
		 * @param in
		 *            The stream to read from
		 * @throws IOException
		 */
		protected ChangeVaraibleAction(DataInputStream in) throws IOException {
			super(in);
			name = readString(in, false);
			change = readInt(in);
		}

		@Override
		public void writeToStream(DataOutputStream out) throws IOException {
			writeHeader(out, ACTION_UPDATE_VARIABLE);
			writeString(out, false, name);
			writeInt(out, change);
		}

		@Override
		public String toString() {
			return "UpdateVariable: " + name + " to " + change;
		}

	}

	static class EventAction extends AnalyticsAction {
		private final String name;
		private final Map<String, String> args;

		/**
		 * Create an event Action
		 * 
		 * @param name
		 *            The name of the event.
		 * @param args
		 *            The arguments to the event.
		 * @param sessionID
		 *            The session ID.
		 */
		public EventAction(String name, Map<String, String> args, long sessionID) {
			super(sessionID);
			this.name = name;
			this.args = args;
		}

		/**
		 * Read an event action from a data stream
		 * 
		 * @param in
		 *            The stream to read from.
		 * @throws IOException
		 */
		protected EventAction(DataInputStream in) throws IOException {
			super(in);
			name = readString(in, false);
			// This size is the byte count of the pair block that follows. Zero means no arguments,
			// in which case no pair count byte follows.
			int eventsSize = 0xffff & in.readShort();// Skip the size
			if (eventsSize > 0) {
				// At most 255 pairs can be counted in one byte. Zero pairs is read back as null
				// args, the same as when the size is zero.
				int nPairs = 0xff & in.readByte();
				if (nPairs > 0) {
					args = new HashMap<String, String>();
					for (int i = 0; i < nPairs; i++) {
						String key = readString(in, true);
						String value = readString(in, true);
						args.put(key, value);
					}
				} else {
					args = null;
				}
			} else {
				args = null;
			}
		}

		@Override
		public void writeToStream(DataOutputStream out) throws IOException {
			writeHeader(out, ACTION_EVENT);
			writeString(out, false, name);
			if (args == null) {
				// With null args, only the zero size is written and no pair count byte follows,
				// which matches the reader's size check.
				out.writeShort(0);
			} else {
				// Calc size of events
				int size = getEventsSize();
				out.writeShort(size);
				// The count is written as one byte, so 256 or more entries would wrap and corrupt
				// the record.
				out.writeByte(args.keySet().size());

				Set<String> keys = args.keySet();
				for (String key : keys) {
					writeString(out, true, key);
					writeString(out, true, args.get(key));
				}
			}
		}

		@SuppressWarnings("boxing")
		private int getEventsSize() {
			// 1 for no events
			int size = 1;
			for (String k : args.keySet()) {
				// length (byte)+ key + length (byte) + value
				String value = args.get(k);
				// A null value is counted as zero bytes, which matches writeString emitting only a
				// zero length byte for it, and a longer string as the 255 bytes writeString keeps.
				int valueAsBytesLength = value != null ? Math.min(value.getBytes().length, 0xff)
						: 0;
				int k_length = Math.min(k.getBytes().length, 0xff);
				size += 1 + k_length + 1 + valueAsBytesLength;
			}

			return size;
		}

		@Override
		public String toString() {
			return "Event: " + name + " args=" + args;
		}
	}

	static class BatchInfoAction extends AnalyticsAction{

		private int batchID;
		private int retries;

		public BatchInfoAction(long sessionID,  int batchID, int retries) {
			
			super(sessionID);
			this.batchID = batchID;
			this.retries = retries;
		}

		/**
		 * This record carries two prefixed ints after the header and has no stream constructor.
		 */
		@Override
		public void writeToStream(DataOutputStream out) throws IOException {
			writeHeader(out, ACTION_BATCH_INFO);
			writeInt(out, batchID);
			writeInt(out, retries);			
		}

	}
}
