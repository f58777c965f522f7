/*
 * Background loader that remembers the last delivered Result. On start it redelivers that Result
 * if it holds a value and otherwise forces a new load, so failed or null results are retried;
 * reset discards it.
 */
package com.selrarel.boneup.android.util;

import android.content.AsyncTaskLoader;
import android.content.Context;

public abstract class ResultLoader<D> extends AsyncTaskLoader<Result<D>> {

    private Result<D> result;

    public ResultLoader(Context context) {
        super(context);
    }

    @Override
    public void deliverResult(Result<D> data) {
        result = data;
        super.deliverResult(result);
    }

    @Override
    protected void onForceLoad() {
        super.onForceLoad();
    }

    @Override
    protected void onReset() {
        result = null;
    }

    @Override
    protected void onStartLoading() {
        if (result == null || result.getValue() == null)
            forceLoad();
        else
            deliverResult(result);
    }
}
