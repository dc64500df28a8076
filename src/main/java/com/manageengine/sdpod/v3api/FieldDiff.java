package com.manageengine.sdpod.v3api;

/** One changed field of an entity: its name, the value before and the value after. */
public class FieldDiff
{
    private String fieldName;
    private Object oldValue;
    private Object newValue;

    public FieldDiff(String fieldName, Object oldValue, Object newValue)
    {
        this.fieldName = fieldName;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public String getFieldName()
    {
        return fieldName;
    }

    public Object getOldValue()
    {
        return oldValue;
    }

    public Object getNewValue()
    {
        return newValue;
    }
}
