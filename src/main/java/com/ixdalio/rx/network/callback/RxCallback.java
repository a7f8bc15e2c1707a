/*
 * Adapts Retrofit's two callbacks into the two abstract methods that subclasses implement, and
 * offers base and message factories that forward to Network's listeners. Non-2xx responses and
 * empty bodies fail with the HTTP code. A BaseModel with non-zero status fails with that status,
 * and a transport or parse error fails with -1. Every outcome passes through onMain before
 * reaching the subclass.
 */
package com.ixdalio.rx.network.callback;

import android.os.Handler;
import android.os.Looper;

import com.ixdalio.rx.network.BaseModel;
import com.ixdalio.rx.network.Network;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Turns Retrofit's callbacks into onResponse(body) / onFailure(code, message) on the main thread.
 * A body whose status is not 0 is a failure carrying that status and message.
 */
public abstract class RxCallback<T> implements Callback<T>
{
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public abstract void onResponse(T response);

    public abstract void onFailure(int code, String detailMessage);

    @Override
    public void onResponse(Call<T> call, Response<T> response)
    {
        final T body = response.body();
        // HTTP checks come first, so a 204 with no body fails with code 204 before any status is
        // read. Bodies that are not a BaseModel skip the status check.
        if (!response.isSuccessful() || body == null)
            fail(response.code(), response.message());
        else if (body instanceof BaseModel && ((BaseModel) body).getStatus() != 0)
            fail(((BaseModel) body).getStatus(), ((BaseModel) body).getMessage());
        else
            onMain(() -> onResponse(body));
    }

    @Override
    public void onFailure(Call<T> call, Throwable t)
    {
        // -1 is never an HTTP code, which keeps transport and conversion failures apart. A null
        // message falls back to the exception's toString.
        fail(-1, t.getMessage() != null ? t.getMessage() : t.toString());
    }

    /** A success reaches listener.onSuccess(), a failure listener.onFailure(code, message). */
    public static RxCallback<BaseModel> base(final Network.OnResponseBaseListener listener)
    {
        return new RxCallback<BaseModel>()
        {
            @Override
            public void onResponse(BaseModel response)
            {
                listener.onSuccess();
            }

            @Override
            public void onFailure(int code, String detailMessage)
            {
                listener.onFailure(code, detailMessage);
            }
        };
    }

    /** As base, but a success hands on the server's message. */
    public static RxCallback<BaseModel> message(final Network.OnResponseStringListener listener)
    {
        return new RxCallback<BaseModel>()
        {
            @Override
            public void onResponse(BaseModel response)
            {
                listener.onSuccess(response.getMessage());
            }

            @Override
            public void onFailure(int code, String detailMessage)
            {
                listener.onFailure(code, detailMessage);
            }
        };
    }

    private void fail(final int code, final String message)
    {
        onMain(() -> onFailure(code, message));
    }

    private static void onMain(Runnable runnable)
    {
        // Retrofit on Android already calls back on the main thread, so this branch usually runs
        // at once. Calls from other threads are posted to the shared main Handler.
        if (Looper.myLooper() == Looper.getMainLooper())
            runnable.run();
        else
            MAIN.post(runnable);
    }
}
