package com.zaldedor.library.data;

/**
 * Samplers are containers to define how data are read.
 * @see TKReadingDefinition
 */
public class TKSampler {

	/**
	 * Builds a sampler that reads the raw data values.
	 * @return {@link TKSampler} of type {@link TKReadingDefinition#TK_NO_SAMPLER}
	 */	
	public static TKSampler noSampler() {
		TKSampler sampler = new TKSampler();
		sampler.type = TKReadingDefinition.TK_NO_SAMPLER;
		return sampler;
	}
	
	/**
	 * Builds a sampler with a fixed period in trip abscissa.
	 * @param step period to be used within the trip abscissa space
	 * @param start start point to be used by the sampler
	 * @return {@link TKSampler} of type {@link TKReadingDefinition#TK_FIXED_SAMPLER}
	 */	
	public static TKSampler fixSamplerWithStepFromStart(double step, double start) {
		// start and step are written to XML only for TK_FIXED_SAMPLER. A noSampler() leaves both
		// at 0.
		TKSampler sampler = new TKSampler();
		sampler.type = TKReadingDefinition.TK_FIXED_SAMPLER;
		sampler.start = start;
		sampler.step = step;
		return sampler;
	}
	
	/**
	 * Holds TK_NO_SAMPLER or TK_FIXED_SAMPLER; TKReadingDefinition.toXML branches on it.
	 */
	public int type;
	public TKSampler sampler;
	public double start;
	public double step;

}
