package gov.pelraro.topical.fw.host;

import android.app.Service;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowService;

/**
 * Gives stopSelfResult Android's answer: a service stops only when the id is the latest start it
 * was handed, so a command started meanwhile keeps it running.
 */
@Implements(Service.class)
public class ShadowStartedService extends ShadowService {

	@RealObject
	private Service service;

	@Implementation
	protected boolean stopSelfResult(int startId) {
		// When startId is not the latest, super is never called, so the service is not marked
		// stopped.
		return ProgramHost.isLatestStart(service, startId) && super.stopSelfResult(startId);
	}
}
