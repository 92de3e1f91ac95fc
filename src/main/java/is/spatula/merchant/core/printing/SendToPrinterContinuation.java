package is.spatula.merchant.core.printing;

import kotlin.Result;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * State for a suspended sendToPrinter call, holding two saved locals in L$0 and L$1 besides the
 * label and result.
 */
final class SendToPrinterContinuation extends ContinuationImpl {
    Object L$0;
    Object L$1;
    int label;
    Object result;
    final EscPosPrinter printer;

    SendToPrinterContinuation(EscPosPrinter printer,
            Continuation<? super SendToPrinterContinuation> continuation) {
        super((Continuation) continuation);
        this.printer = printer;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Sign bit marks a resumption, so the suspend function restores its state from here.
        label |= Integer.MIN_VALUE;
        Object res = EscPosPrinter._access$sendToPrinter_0E7RQCE(printer, null, null, (Continuation) this);
        // The suspension marker is returned as is, because boxing it would make the caller treat
        // the pause as a completed Result.
        if (res == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            return res;
        }
        // The call returns an unboxed Result; box it for the resumed caller.
        return Result.box_impl(res);
    }
}
