/*
 * Holds the suspended state of EscPosPrinter.renderSampleImageOnDevice between resumptions.
 * invokeSuspend records the delivered value, flags the resumption in label and calls that method
 * again with this object.
 */
package is.spatula.merchant.core.printing;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

final class RenderSampleImageOnDeviceContinuation extends ContinuationImpl {
    int I$0;
    Object L$0;
    Object L$1;
    /**
     * label records where to resume; invokeSuspend sets its sign bit.
     */
    int label;
    Object result;
    final EscPosPrinter printer;

    RenderSampleImageOnDeviceContinuation(EscPosPrinter printer,
            Continuation<? super RenderSampleImageOnDeviceContinuation> continuation) {
        // The caller's continuation becomes the completion that receives the final value.
        super((Continuation) continuation);
        this.printer = printer;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Sign bit marks a resumption, so the suspend function restores its state from here.
        label |= Integer.MIN_VALUE;
        return printer.renderSampleImageOnDevice(0, null, (Continuation) this);
    }
}
