package fr.inria.mimove.quantifiedself.commons.crowdsourcing.helpers;

import com.dalrebex.crowdsource.data.DoExpose;
import com.dalrebex.crowdsource.data.GoFlowRequest;

import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.Measurement;
import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.Station;

public class CSMeasurementRequest extends GoFlowRequest<Station,Measurement> {
	private Station subject;

	/**
	 * The station passed here goes to the superclass only. It does not set the field read by
	 * getLocationId.
	 */
	public CSMeasurementRequest(Station st) {
		super(st,Measurement.class);
	}
	public Station getStation(){
		return subject;
	}
	public void setStation(Station st){
		subject = st;
	}
	/**
	 * setStation must be called first. Until then subject is null.
	 */
	@Override 
	public String getLocationId(){
		return subject.getId();
	}
    /**
     * This is the fully qualified class name with the dots removed, exposed to GoFlow as the class
     * identifier.
     */
    @DoExpose
    public static String CS_CLASS_ID = new String("frinriamimovequantifiedselfcrowdsourcingCSMeasurementRequest");
}
