package io.rollout.flags;

/**
 * Internal wrapper that delegates to a flag's protected members.
 */
class RoxFlagInternal extends BaseVariant {
    /**
     * This is the wrapped flag that receives every overridden call.
     */
    private BaseVariant roxFlag;

    RoxFlagInternal(BaseVariant roxFlag) {
        // The wrapped flag's default and options are passed only to satisfy BaseVariant's
        // constructor. Methods not overridden here act on this wrapper's own fields, not on the
        // wrapped flag.
        super(roxFlag.defaultValue, roxFlag.options);
        this.roxFlag = roxFlag;
    }

    @Override
    public boolean isExperimenting() {
        return roxFlag.isExperimenting();
    }

    @Override
    public void unfreeze() {
        roxFlag.unfreeze();
    }

    @Override
    protected String peek() {
        return roxFlag.peek();
    }
}
