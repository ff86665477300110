/**
 * Plays back a list of frame durations: advance adds elapsed time and picks the frame whose summed
 * durations first reach it, wrapping to the start and counting a loop whenever the list runs out,
 * until loopLimit loops are done (-1 means endless). setFrames installs a list and numbering
 * offset; reset rewinds without touching loopLimit.
 */
public final class FrameSequence {

    private long[] durations;

    private int index, offset, loopCount;
    private long elapsed;
    public int loopLimit;

    public final boolean hasRemaining() {
        return loopLimit == -1 || loopCount < loopLimit;
    }

    public final int currentFrame() {
        return offset + index;
    }

    public final void reset() {
        index = 0;
        elapsed = 0L;
        loopCount = 0;
    }

    public final void setFrames(int offset, long[] durations) {
        this.durations = durations;
        this.offset = offset;
        index = 0;
        elapsed = 0L;
        loopLimit = -1;
        loopCount = 0;
    }

    public final void advance(long elapsed) {
        if(loopLimit != -1 && loopCount >= loopLimit) return;
        
        this.elapsed += elapsed;
        int i = 0;
        long total = 0L;

        // find the frame covering the accumulated time, wrapping into a new loop when the sequence runs out
        while(total < this.elapsed) {
            total += durations[i++];
            
            if(i >= durations.length) {
                i = 0;
                this.elapsed -= total;
                total = 0L;
                loopCount++;
            }
        }

        // With durations {100,100,100} and 150 accumulated, two durations are summed before
        // reaching it, so index ends at 2.
        index = i;
    }
}
