/*
 * Holds a mutable pair of an integer action type and a float action value, reachable through both
 * the public fields and the getters and setters, and printed by toString.
 */
package app.action;

public class ActionTypeRecord {

    public Integer actionType;
    public Float actionValue;

    /**
     * Stores both arguments as given with no checks, so either may be null because the fields are
     * boxed types.
     */
    public ActionTypeRecord(Integer actionType, Float actionValue) {
        this.actionType = actionType;
        this.actionValue = actionValue;
    }

    public Integer getActionType() {
        return actionType;
    }

    public void setActionType(Integer actionType) {
        this.actionType = actionType;
    }

    public Float getActionValue() {
        return actionValue;
    }

    public void setActionValue(Float actionValue) {
        this.actionValue = actionValue;
    }

    @Override
    public String toString() {
        return "ActionTypeRecord{" +
                "actionType=" + actionType +
                ", actionValue=" + actionValue +
                '}';
    }
}
