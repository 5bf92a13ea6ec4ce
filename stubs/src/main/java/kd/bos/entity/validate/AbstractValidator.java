/* Stand-in for the platform's validator: checks the data entities and keeps the messages it adds. */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private String entityKey;
    private String operationName;
    private OperateOption option = OperateOption.create();
    private final List<Object[]> messages = new ArrayList<>();

    public void initializeConfiguration() {
    }

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    protected void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        messages.add(new Object[]{dataEntity, message, level});
    }

    protected void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    /** The messages added, each as {data entity, message info}. */
    public List<Object[]> getMessages() {
        List<Object[]> result = new ArrayList<>();
        for (Object[] message : messages) {
            OperateErrorInfo info = new OperateErrorInfo();
            info.setMessage((String) message[1]);
            info.setLevel((ErrorLevel) message[2]);
            info.setPkValue(((ExtendedDataEntity) message[0]).getBillPkId());
            result.add(new Object[]{message[0], info});
        }
        return result;
    }
}
