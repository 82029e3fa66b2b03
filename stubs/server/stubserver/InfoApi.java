/*
 * Stand-in for the clinic backend (see ClinicServer): the endpoints of this area.
 */
package stubserver;

public class InfoApi {

	static void register(final ClinicServer s) {
	}
}
