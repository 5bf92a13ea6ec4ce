/* TODO(owner): placeholder until its job is written. */
package kd.fi.bd.interfaces.service.ctsy;

public interface CtsyCommonService {
    boolean isCtsyEnabled();
}
