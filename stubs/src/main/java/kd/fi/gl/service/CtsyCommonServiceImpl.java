/* Stand-in for the general ledger's ctsy service: off unless the system property fi.gl.ctsy.enable is true. */
package kd.fi.gl.service;

import kd.fi.bd.interfaces.service.ctsy.CtsyCommonService;

public class CtsyCommonServiceImpl implements CtsyCommonService {
    @Override
    public boolean isCtsyEnabled() {
        return Boolean.getBoolean("fi.gl.ctsy.enable");
    }
}
