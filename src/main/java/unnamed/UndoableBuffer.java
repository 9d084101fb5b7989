/*
 * Sends an OutputState's writes into a fresh buffer and can later fold them back in. beginCopy
 * pushes the current stream and count onto a stack and gives the sink an empty stream. rollback
 * pops the stack, restores the earlier stream, and keeps the redirected bytes as pending. commit
 * then appends the pending bytes to the restored stream. The calls must come in the order
 * beginCopy, writes, rollback, commit, and a new beginCopy is refused while bytes are pending.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

public final class UndoableBuffer
{
    public final OutputState sink;
    public ChunkNode undoStack;
    public ChunkNode pending;
    public int depth;

    public UndoableBuffer(OutputState output)
    {
        sink = output;
        undoStack = null;
        pending = null;
        depth = 0;
    }

    /**
     * Needs a pending chunk from rollback. Only the first length bytes are written, and count
     * grows by the same amount.
     */
    public final void commit()
    {
        byte[] flushed = pending.buffer.toByteArray();
        int flush_len = pending.length;

        OutputState out = sink;
        out.stream.write(flushed, 0, flush_len);
        out.count = out.count + flush_len;

        pending = null;
    }

    /**
     * The offset is relative to the sink's current stream, and depth tells how many copies are
     * open.
     */
    public final Position getPosition()
    {
        OutputState out = sink;
        Position result = new Position(out);
        result.offset = out.count;
        result.depth = depth;
        return result;
    }

    public final void beginCopy()
    {
        if (pending != null)
            throw new RuntimeException("BUG: Invalid newbuf() before copy()");

        ChunkNode node = new ChunkNode();
        OutputState out = sink;
        node.buffer = out.stream;
        node.length = out.count;
        node.next = undoStack;
        undoStack = node;
        depth++;

        out.stream = new ByteArrayOutputStream();
        out.count = 0;
    }

    /**
     * Needs an open beginCopy. The popped node's contents are swapped, so afterwards it holds the
     * redirected stream and its count, and commit reads them from it.
     */
    public final void rollback()
    {
        OutputState out = sink;

        ByteArrayOutputStream currentBuf = out.stream;
        int currentLen = out.count;

        ChunkNode node = undoStack;
        out.stream = node.buffer;
        out.count = node.length;

        pending = node;
        undoStack = node.next;
        depth--;

        node.buffer = currentBuf;
        node.length = currentLen;
    }
}
