/* Stand-in for the platform's import heartbeat: nothing to report here. */
package kd.bos.form.plugin.impt;

public class HeartBeat {
}
