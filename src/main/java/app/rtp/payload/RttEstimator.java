package app.rtp.payload;

/**
 * The {@code RttEstimator} computes the next timeout for a transaction which has to be resent,
 * from a smoothed RTT and its variance.
 */
public final class RttEstimator {
	
	/**
	 * Has the instance already collected any RTT sample ?
	 */
	private boolean firstSample = true;
	/**
	 * Lower bound in milliseconds of the variance term added to the smoothed RTT.
	 */
	private final int minTimeout = 10;
	/**
	 * The variance factor is used to compute the timeout to be used for the requests.
	 */
	private final int varianceFactor = 4;
	
	/**
	 * The smoothed RTT value.
	 */
	private long smoothedRtt;
	/**
	 * The RTT variance value.
	 */
	private long rttVariance;
	/**
	 * The next timeout to use when collecting results, in milliseconds.
	 */
	private long timeout;
	
	
	/**
	 * @param timeout
	 *        initial timeout value
	 */
	public RttEstimator(final long timeout) {
		this.timeout = timeout;
	}
	
	/**
	 * Returns the current timeout in milliseconds.
	 */
	public long getTimeout() {
		return timeout;
	}
	
	/**
	 * Integrates a new RTT sample and computes next timeout to be used.
	 * 
	 * @param rtt
	 *        the last measured RTT
	 */
	public void addSample(final long rtt) {
		// The first sample seeds both terms. A 100 ms sample gives smoothedRtt 100, variance 50
		// and timeout 300.
		if (firstSample) {
			smoothedRtt = rtt;
			rttVariance = rtt / 2;
			firstSample = false;
		} else {
			// The variance is updated before smoothedRtt so that it measures the deviation from
			// the previous estimate. With srtt 100, variance 50 and a 140 ms sample: variance
			// (150+40)/4 = 47, srtt 840/8 = 105, timeout 105 + 188 = 293.
			rttVariance = (3 * rttVariance + Math.abs(smoothedRtt - rtt)) / 4;
			smoothedRtt = (7 * smoothedRtt + rtt) / 8;
		}
		// minTimeout keeps the variance margin at 10 ms or more even when samples are identical.
		timeout = smoothedRtt + Math.max(minTimeout, varianceFactor * rttVariance);
	}
}
