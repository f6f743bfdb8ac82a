package fr.inria.mimove.quantifiedself.commons.crowdsourcing.helpers;

import com.dalrebex.crowdsource.data.DoExpose;
import com.dalrebex.crowdsource.data.GoFlowRequest;

import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.Measurement;
import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.Station;

public class CSMeasurementRequest extends GoFlowRequest<Station,Measurement> {
	private Station subject;

	/**
	 * The station passed here goes to the superclass and is the one getLocationId reads.
	 */
	public CSMeasurementRequest(Station st) {
		super(st,Measurement.class);
		subject = st;
	}
	public Station getStation(){
		return subject;
	}
	public void setStation(Station st){
		subject = st;
	}
	/**
	 * The id of the station given to the constructor or to setStation.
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
