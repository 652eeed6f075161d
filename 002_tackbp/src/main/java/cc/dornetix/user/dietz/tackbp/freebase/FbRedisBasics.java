/*
 * Serializes Freebase ids and property paths into the length-prefixed binary keys of a Redis
 * store, and parses the binary set members stored under those keys into an optional destination
 * and value. readName combines both: it builds the key for an entity's name property, reads the
 * set with SMEMBERS and returns the first English entry.
 */
package cc.dornetix.user.dietz.tackbp.freebase;

import java.nio.ByteBuffer;
import java.util.Set;

import redis.clients.jedis.Jedis;

public class FbRedisBasics {
  /**
   * The layout is an 8-byte big-endian length followed by the raw bytes, so "ab" gives 10 bytes:
   * length 2, then 'a' and 'b'. The returned buffer's position sits at its end.
   */
  public static ByteBuffer encode(String value){
        byte[] bytes = value.getBytes();
        int bytesLen = bytes.length;
        return ByteBuffer.allocate(8 + bytesLen).putLong(bytesLen).put(bytes);
	}

	/**
	 * The key is src length, src bytes, prop length, prop bytes. Only the backing arrays are
	 * copied, so the buffers' positions do not matter.
	 */
	public static byte[] encode(String src, String prop) {
		ByteBuffer srcBuf = encode(src);
		ByteBuffer propBuf = encode(prop);
		ByteBuffer result = ByteBuffer.allocate(srcBuf.capacity() + propBuf.capacity())
				.put(srcBuf.array()).put(propBuf.array());

		return result.array();
	}

	public static byte[] decode(ByteBuffer data) {
		int len = (int) data.getLong();
		byte[] bytes = new byte[len];
		data.get(bytes, 0, len);
		return bytes;
	}

	public static class DestValue {
		public final String dest, value;

		public DestValue(String dest, String value) {
			this.dest = dest;
			this.value = value;
		}

		@Override
		public String toString(){
			return (dest == null ? "-" : dest) + " " + (value==null ? "-" : value);
		}
	}

	/**
	 * Each field starts with a flag byte, and only flag 1 is followed by an 8-byte length and the
	 * bytes; any other flag leaves that field null. Null input gives null, which callers test to
	 * detect an absent property.
	 */
	public static DestValue readDestValue(byte[] bytes) {
		if (bytes == null)
			return null;

		ByteBuffer bb = ByteBuffer.wrap(bytes);
		String dest = null;
		byte destFlag = bb.get();
		if (destFlag == 1) {
			int len = (int) bb.getLong();
			byte[] content = new byte[len];
			bb.get(content, 0, len);
			dest = new String(content);
		}

		String value = null;
		byte valueFlag = bb.get();
		if (valueFlag == 1) {
			int len = (int) bb.getLong();
			byte[] content = new byte[len];
			bb.get(content, 0, len);
			value = new String(content);
		}

		return new DestValue(dest, value);
	}

	/**
	 * Takes the first member whose destination is /lang/en, in set iteration order, or returns an
	 * empty string if there is none.
	 */
	public static String readName(String sourceId, Jedis fbJedis) {
		String property = "/type/object/name";

		Set<byte[]> namesB = fbJedis.smembers(encode(sourceId, property));

		for (byte[] nameB : namesB) {
			DestValue name = readDestValue(nameB);
			if ("/lang/en".equals(name.dest)) {
				return name.value;
			}
		}

		return "";
	}

}
