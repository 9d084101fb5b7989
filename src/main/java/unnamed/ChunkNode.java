package unnamed;

import java.io.ByteArrayOutputStream;

/**
 * One node of a singly linked list of byte buffers.
 */
public final class ChunkNode {
    // Next chunk in the list.
    public ChunkNode next;
    public ByteArrayOutputStream buffer;
    /**
     * Count of bytes held in this chunk.
     */
    public int length;
}
