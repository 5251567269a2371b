/*
 * Supplies a fixed limit and zero flags through the lookup interface, and shortens stack traces in
 * one of two ways chosen by mode. Mode 2 keeps only the first and last frames. Any other mode
 * collapses back-to-back repeats of the same frame run, keeping at most limit copies. The limit
 * field can be changed after construction and is read again on each call.
 */
package app.trace;

import android.content.Context;

import app.crash.StackTraceTrimmer;
import app.lookup.ValueLookup;

import java.util.HashMap;

public final class StackTraceFilter implements StackTraceTrimmer, ValueLookup
{
	public final int mode;

	public int limit;

	public StackTraceFilter(final int limit, final int mode)
	{
		this.mode = mode;
		this.limit = limit;
	}

	public StackTraceFilter(final int limit)
	{
		// Mode 1 has no case of its own, so it takes the default branch, which collapses repeated
		// frame runs.
		mode = 1;
		this.limit = limit;
	}

	// ValueLookup implementation
	@Override
	public final int getFlags(final Context context, final String tag, final boolean show_period)
	{
		// Returns 0 whatever the context, tag or flag passed in.
		return 0;
	}

	@Override
	public final int getLimit(final Context context, final String tag)
	{
		return limit;
	}

	// StackTraceTrimmer implementation
	@Override
	public final StackTraceElement[] trimFrames(StackTraceElement[] stackTrace)
	{
		// Only 2 has its own branch, so every other mode value, including 1, goes to default.
		switch(mode)
		{
			default: // collapse repeated frame sequences, keeping at most "limit" copies
			{
				final int limit = this.limit;
				// Holds the index where each frame was last seen, keyed by StackTraceElement
				// equality, so the distance back to that index gives a candidate repeat length.
				final HashMap<StackTraceElement, Integer> lastOccurrenceMap = new HashMap<>();
				final StackTraceElement[] filteredStack = new StackTraceElement[stackTrace.length];
				int filteredIndex = 0;

				// Counts how many copies of the current repeating run have been kept, with the
				// first plain copy counting as 1.
				int sameElementcount = 1;

				for(int i = 0; i < stackTrace.length; i++)
				{
					final StackTraceElement element = stackTrace[i];

					final Integer lastOccurrence = lastOccurrenceMap.get(element);

					if(lastOccurrence != null)
					{
						// For A B A B A B, at i=2 the last A is at 0, giving length 2, so frames
						// 0..1 are compared with frames 2..3.
						final int currentSequenceLength = i - lastOccurrence;
						boolean isSequence = true;

						// The whole candidate repeat must fit in the frames that remain; if it
						// does not, the frame is handled as an ordinary one.
						if(i + currentSequenceLength <= stackTrace.length)
						{
							for(int j = 0; j < currentSequenceLength; j++)
							{
								if(!stackTrace[lastOccurrence + j].equals(stackTrace[i + j]))
								{
									isSequence = false;
									break;
								}
							}
						}
						else
						{
							isSequence = false;
						}

						if(isSequence)
						{
							// With limit 2 and A B A B A B, the block at i=2 is copied and the
							// count becomes 2. The block at i=4 also matches but is dropped, so
							// the result is A B A B.
							if(sameElementcount < limit)
							{
								System.arraycopy(stackTrace, i, filteredStack, filteredIndex, currentSequenceLength);

								filteredIndex += currentSequenceLength;
								sameElementcount++;
							}

							// Only the first frame of the run gets a new index here; the other
							// frames in the run keep their older entries.
							lastOccurrenceMap.put(element, i);

							// The minus one allows for the loop's own i++, so the next pass starts
							// just after the repeated block.
							i += currentSequenceLength - 1;
							continue;
						}
					}

					// If the current element is not part of a repeating sequence
					// Add it to the filtered stack
					filteredStack[filteredIndex] = stackTrace[i];
					filteredIndex++;
					// Any non-repeating frame ends the current run, so a later repeat is counted
					// from 1 again.
					sameElementcount = 1;

					lastOccurrenceMap.put(element, i);
				}

				final StackTraceElement[] trimmedStack = new StackTraceElement[filteredIndex];

				System.arraycopy(filteredStack, 0, trimmedStack, 0, filteredIndex);

				// When nothing was dropped, the caller gets the original array back, not a copy.
				return filteredIndex < stackTrace.length ? trimmedStack : stackTrace;
			}
			
			case 2: // keep head and tail, drop the middle
			{
				// A trace with no more than limit frames is returned unchanged.
				if (stackTrace.length > limit)
				{
					// The head gets the extra frame when limit is odd: limit 5 keeps the first 3
					// and the last 2 frames.
					int tailHalf = limit / 2;
					int headHalf = limit - tailHalf;
					StackTraceElement[] trimmedStack = new StackTraceElement[limit];
					System.arraycopy(stackTrace, 0, trimmedStack, 0, headHalf);
					System.arraycopy(stackTrace, stackTrace.length - tailHalf, trimmedStack, headHalf, tailHalf);
					return trimmedStack;
				}
				else
				{
					return stackTrace;
				}
			}
		}
	}
}
