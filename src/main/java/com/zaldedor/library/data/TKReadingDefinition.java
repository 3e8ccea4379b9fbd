package com.zaldedor.library.data;

import com.zaldedor.library.data.xml.TKBaseParser;

import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The reading definition is the description of data to be focused.
 * It groups the definitions of channels (such as read data for each channel).
 * <p>
 * This is a group of {@link TKChannelReadDefinition} and several parameters:
 * <ul>
 * <li>from : trip abscissa for start point of selected data</li>
 * <li>to : trip abscissa for end point of selected data</li>
 * <li>sampler : null or {@link TKSampler} value</li>              
 * </ul>
 * @see TKChannelReadDefinition
 */
public class TKReadingDefinition {
	
	/**
	 * No sampler is used (read data values)
	 */
	public static final int TK_NO_SAMPLER = 0;
	/**
	 * Only Fixed samplers
	 */
	public static final int TK_FIXED_SAMPLER = 1;	

	
	/**
	 * To build a {@link TKReadingDefinition}
	 * @param from double start location (trip abscissa)
	 * @param to double end location (trip abscissa)
	 * @param sampler0 {@link TKSampler} null or an instance of Sampler
	 * @return {@link TKReadingDefinition}
	 */
	public static TKReadingDefinition definitionWithFromToSampler(double from, double to, TKSampler sampler0) {
		TKReadingDefinition rDef = new TKReadingDefinition();
		rDef.from = from;
		rDef.to = to;
		rDef.sampler = sampler0;
		return rDef;
	}

	/**
	 * Initializes a definition from the given data.
	 * @param descriptor {@link Node} XML data (element listeningDescriptorData)
	 * @return {@link TKReadingDefinition}
	 */
	public static TKReadingDefinition fromXml(Node descriptor) {
		// from and to stay 0 when their attributes are absent.
		TKReadingDefinition res = new TKReadingDefinition();
		String tmp = TKBaseParser.getAttribute(descriptor, "from");
		if(tmp != null)
			res.from = Double.parseDouble(tmp);
		tmp = TKBaseParser.getAttribute(descriptor, "to");
		if(tmp != null)
			res.to = Double.parseDouble(tmp);
		// If samplerType is absent, sampler stays null. Type 1 builds a fixed sampler only when
		// samplerStep is present, with samplerStart defaulting to 0. Any other type gives
		// noSampler().
		tmp = TKBaseParser.getAttribute(descriptor, "samplerType");
		res.sampler = null;
		if(tmp != null) {
			int samplerType = Integer.parseInt(tmp);
			// Type 1 without samplerStep also leaves sampler null.
			if(samplerType == TK_FIXED_SAMPLER) {
				double start = 0;
				tmp = TKBaseParser.getAttribute(descriptor, "samplerStart");
				if(tmp != null)
					start = Double.parseDouble(tmp);
				tmp = TKBaseParser.getAttribute(descriptor, "samplerStep");
				if(tmp != null) {
					res.sampler = TKSampler.fixSamplerWithStepFromStart(Double.parseDouble(tmp),start);
				}
			} else {
				res.sampler = TKSampler.noSampler();
			}
		}
		// Every child node, text nodes included, is passed to TKChannelReadDefinition.fromXml and
		// added.
		NodeList datas = descriptor.getChildNodes();
		for(int i=0;i<datas.getLength();i++) {
			res.channels.add(TKChannelReadDefinition.fromXml(datas.item(i)));	
		}
		return res;
	}


	/**
	 * Creates a valid XML representation of the current instance.
	 * @return {@link String} XML formated data
	 */
	public String toXML() {
		StringBuilder tmp = new StringBuilder();
		// A null sampler is written as samplerType="0" with no synchronizer. Parsing that back
		// yields a noSampler() instance, not null.
		tmp.append("<listeningDescriptorData from=\"").append(this.from).append("\" to=\"").append(this.to).append("\" samplerType=\"");
		if(this.sampler != null) {
			tmp.append(this.sampler.type);
			if(this.sampler.type == TK_FIXED_SAMPLER)
				tmp.append("\" samplerStart=\"").append(this.sampler.start).append("\" samplerStep=\"").append(this.sampler.step).append("\"");
			else
				tmp.append("\"");
            // synchronizer="2" is written for any non-null sampler, fixed or not.
            tmp.append(" synchronizer=\"2\"");
		} else {
			tmp.append("0\"");
		}
		tmp.append(">");
		for(TKChannelReadDefinition rDef : this.channels) {
			tmp.append(rDef.toXML());
		}
		tmp.append("</listeningDescriptorData>");
		return tmp.toString();
	}

	
	/**
	 * Removes all useless instances,object referenced locally by this one
	 */
	public void dispose() {
		// The channels list is kept.
		this.sampler = null;
	}
	
	/**
	 * Getter/Setter methods (modifier&accessor)
	 * @return double start location (trip abscissa)
	 */
	public double getFrom() { return this.from; }
	
	/**
	 * Getter/Setter methods (modifier&accessor)
	 * @param value double start location (trip abscissa)
	 */
	public void setFrom(double value) { this.from = value; }
	

	/**
	 * Getter/Setter methods (modifier&accessor)
	 * @return {@link TKSampler} or null (read values)
	 */	
	public TKSampler getSampler() { return this.sampler; }
	
	/**
	 * Getter/Setter methods (modifier&accessor)
	 * @param value {@link TKSampler} or null (read values)
	 */
	public void setSampler(TKSampler value) { this.sampler = value; }
	
	/**
	 * Getter/Setter methods (modifier&accessor)
	 * @return  double end location (trip abscissa)
	 */
	public double getTo() { return this.to; }
	

	/**
	 * Getter/Setter methods (modifier&accessor)
	 * @param value double end location (trip abscissa)
	 */
	public void setTo(double value) { this.to = value; }
	
	/**
	 * Getter/Setter methods (modifier&accessor)
	 * @return {@link ArrayList} of {@link TKChannelReadDefinition}
	 */
	public ArrayList<TKChannelReadDefinition> getChannels() {
		return this.channels;
	}

	/**
	 * Getters/Setters
	 * @param channels the channels to set
	 */
	public void setChannels(ArrayList<TKChannelReadDefinition> channels) {
		this.channels = channels;
	}
	
	private double from;
	private double to;
	private TKSampler sampler = null;
	private ArrayList<TKChannelReadDefinition> channels = new ArrayList<TKChannelReadDefinition>();

}
