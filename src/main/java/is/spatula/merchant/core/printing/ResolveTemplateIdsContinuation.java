/*
 * Keeps the suspended state of EscPosPrinter.resolveTemplateIds. invokeSuspend stores the resumed
 * value in result, flags label and re-enters resolveTemplateIds with this object.
 */
package is.spatula.merchant.core.printing;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

final class ResolveTemplateIdsContinuation extends ContinuationImpl {
    Object L$0;
    int label;
    Object result;
    final EscPosPrinter printer;

    ResolveTemplateIdsContinuation(EscPosPrinter printer,
            Continuation<? super ResolveTemplateIdsContinuation> continuation) {
        // The caller's continuation is passed up as the completion, so the caller resumes once
        // resolveTemplateIds finishes.
        super((Continuation) continuation);
        this.printer = printer;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Sign bit marks a resumption, so the suspend function restores its state from here.
        label |= Integer.MIN_VALUE;
        return printer.resolveTemplateIds(null, (Continuation) this);
    }
}
