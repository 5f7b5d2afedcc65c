/*
 * Packs a run snapshot into the fixed 20-byte packet that WatchLinkPlugin serves, clamping each
 * value to its field width. Out-of-range or non-finite input therefore never throws.
 */
package com.dalvavo.runcoach;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

final class WatchPacket {
  // 20-byte little-endian packet: version, flags, sequence, meters, seconds, pace, target, heart rate, segment, padding.
  static byte[] encode(int sequence, boolean running, boolean paused, boolean live, boolean finished, double distance, double elapsed, double currentPace, double targetPace, int bpm, int segment, double cap) {
    // The 0x10 bit needs a positive bpm and cap with bpm above cap. For example, bpm 172 with cap
    // 165 sets it, while bpm 150 does not.
    int flags = (running ? 1 : 0) | (paused ? 2 : 0) | (live ? 4 : 0) | (finished ? 8 : 0) | (bpm > 0 && cap > 0 && bpm > cap ? 0x10 : 0);
    ByteBuffer buffer = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);
    // Distance is clamped to 0..1,000,000. Current pace is zeroed unless live and not paused, and
    // segment is shifted by one so -1 becomes 0.
    buffer.put((byte) 1).put((byte) flags).putShort((short) sequence).putInt((int) Math.max(0, Math.min(1_000_000, distance)))
      .putInt((int) Math.max(0, elapsed)).putShort((short) (live && !paused ? bounded(currentPace) : 0)).putShort((short) bounded(targetPace))
      .put((byte) Math.max(0, Math.min(250, bpm))).put((byte) Math.max(0, Math.min(255, segment + 1))).putShort((short) 0);
    return buffer.array();
  }

  /**
   * Rounds and clamps to 0..65535, and NaN or infinity gives 0. For example, 312.6 becomes 313,
   * and the short cast keeps the low 16 bits.
   */
  static int bounded(double value) { return Double.isFinite(value) ? (int) Math.max(0, Math.min(0xffffL, Math.round(value))) : 0; }
}
