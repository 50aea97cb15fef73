// Cursor/iterator over byte array with repeat logic
public final class ByteCursor {
    // Backing data array
    public byte[] data;
    // Current byte value
    public int current;
    // Loop start index
    public int loopStart;
    // Done flag
    public boolean finished;

    private int position;
    private int step;
    private int countdown;
    private int loopCount;
    private int maxLoops;

    // Reset to start of data, apply step
    private void reset() {
        // A non-null array must hold at least one byte, or reading data[0] throws.
        position = 0;
    
        if (data == null) {
            current = -1;
        } else {
            current = data[position];
        }
    
        countdown = step;
        // A null array ends up finished, so advance never dereferences it.
        setMaxLoops(0);
    }

    // Advance to next element, repeat logic
    public final void advance() {
        if (!finished) {
            if (countdown > 0) {
                countdown--;
            }
    
            // Each byte stays current for step calls. With step 3, countdown goes 2, 1, 0 and only
            // the third call moves on. A step of zero or less moves on every call.
            if (countdown <= 0) {
                position++;
    
                if (position == data.length) {
                    loopCount++;
    
                    if (loopCount >= maxLoops && maxLoops != 0) {
                        // Stays on the last byte, so current keeps its final value.
                        position--;
                        finished = true;
                    } else {
                        position = loopStart;
                    }
                }
    
                countdown += step;
                current = data[position];
            }
        }
    }

    // Reset loop state and set max loops
    public final void setMaxLoops(int maxLoops) {
        this.maxLoops = maxLoops;
        // Because loopCount starts equal to maxLoops, any non-zero limit finishes the first time
        // the end is reached. Zero repeats from loopStart without end.
        loopCount = maxLoops;
        // Set loopStart only after this call, because it is cleared here.
        loopStart = 0;
        finished = data == null;
    }

    // Copy position, countdown, current from another cursor
    public final void copyFrom(ByteCursor other) {
        // Only these three fields are copied. data, step and loop state stay this cursor's own.
        position = other.position;
        countdown = other.countdown;
        current = other.current;
    }

    // Set data, step = 1
    public final void setSource(byte[] data) {
        setSourceWithStep(data, 1);
    }

    // Set data, step, and reset
    public final void setSourceWithStep(byte[] data, int step) {
        this.data = data;
        this.step = step;
        reset();
    }
}
