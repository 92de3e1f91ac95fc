package is.spatula.merchant.core.printing;

import kotlin.Result;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * State for a suspended sendRaw call: only the resume label and last result, with no saved locals.
 */
final class SendRawContinuation extends ContinuationImpl {
    int label;
    Object result;
    final EscPosPrinter printer;

    SendRawContinuation(EscPosPrinter printer, Continuation<? super SendRawContinuation> continuation) {
        super((Continuation) continuation);
        this.printer = printer;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Sign bit marks a resumption, so the suspend function restores its state from here.
        label |= Integer.MIN_VALUE;
        Object res = EscPosPrinter._access$sendRaw_BWLJW6A(printer, null, 0, null, (Continuation) this);
        // COROUTINE_SUSPENDED must pass through unboxed, or the caller would read a pause as a
        // finished Result.
        if (res == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            return res;
        }
        // The call returns an unboxed Result; box it for the resumed caller.
        return Result.box_impl(res);
    }
}
