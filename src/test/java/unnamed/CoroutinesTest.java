/*
 * Drives hand-built jobs, completions, continuations and deferred checks directly and asserts the
 * states and callbacks they produce. CancellableCompletion acts as a child job that owns a
 * BufferedChannel. Its cancellation, normal end or failure closes the channel, notifies a
 * registered handler and can cancel the parent RootJob. The continuation test routes resumes
 * through a recording dispatcher to see which run at once and which are queued. The check test
 * builds DeferredError values of different kinds and compares what execute throws, logs or
 * returns.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CancellationException;
import kotlin.NoWhenBranchMatchedException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Job 17, coroutine and future pieces: jobs, producers, scoped continuations, checks, tasks. */
@RunWith(RobolectricTestRunner.class)
public class CoroutinesTest {
    /**
     * One shared exception, so tests can check that this same instance arrives wherever a failure
     * is reported.
     */
    final IllegalStateException boom = new IllegalStateException("boom");

    @Test
    public void failureOfAChildCancelsTheRootJobAndItsOtherChildren() {
        List<Object> heard = new ArrayList<>();
        RootJob root = new RootJob();
        assertFalse(root.handlesException());
        // The installed node appends each cause it is invoked with to heard.
        root.install(new OnceInvoker(heard::add));
        CancellableCompletion quitter = new CancellableCompletion(root, new BufferedChannel(1));
        quitter.cancel(null);
        quitter.resumeWith(UnitResult.INSTANCE);
        // A child's cancellation leaves its parent running; its failure does not.
        assertFalse(root.isCompleted());
        CancellableCompletion sibling = new CancellableCompletion(root, new BufferedChannel(1));
        // This unnamed child fails with boom, which cancels the root and, through it, the
        // still-running sibling.
        new CancellableCompletion(root, new BufferedChannel(1)).resumeWith(new FailureResult(boom));
        assertTrue(root.isCompleted());
        // The sibling is left in CancellingState, and its root cause is a cancellation whose
        // message names the parent.
        assertEquals("Parent job is Cancelling", ((CancellingState) sibling.getState()).rootCause.getMessage());
        // The root's node hears it once, though told on cancelling and again on completing.
        assertEquals(List.of(boom), heard);
    }

    @Test
    public void producerClosesItsChannelAsItEnds() {
        List<Object> closed = new ArrayList<>();
        CancellableCompletion done = new CancellableCompletion(null, new BufferedChannel(1));
        // The handler records the cause the completion reports; null means it ended normally.
        done.registerHandler(closed::add);
        // Only one handler may be registered; a second registration throws.
        assertThrows(IllegalStateException.class, () -> done.registerHandler(cause -> null));
        assertSame(UnitResult.INSTANCE, done.trySend("first"));
        done.resumeWith("result");
        // After completion the channel is closed, so a send is refused with a FailureResult
        // instead of UnitResult.
        assertTrue(done.trySend("late") instanceof FailureResult);
        assertEquals(Arrays.asList((Object) null), closed);
        CancellableCompletion ended = new CancellableCompletion(null, new BufferedChannel(1));
        ended.resumeWith("result");
        // Registering on an already finished completion invokes the handler at once, adding the
        // second null.
        ended.registerHandler(closed::add);
        assertEquals(Arrays.asList(null, null), closed);

        CancellableCompletion cancelled = new CancellableCompletion(null, new BufferedChannel(1));
        cancelled.registerHandler(closed::add);
        cancelled.cancel(null);
        // The second cancel does not replace the first cause. The recorded cause is still the
        // JobCancellationException made for the null cause, not the named CancellationException.
        cancelled.cancel(new CancellationException("twice"));
        cancelled.resumeWith(UnitResult.INSTANCE);
        assertTrue(closed.get(2) instanceof JobCancellationException);
        // The completed state holds that same exception object.
        assertSame(closed.get(2), ((CompletedWithError) cancelled.getState()).cause);

        // A failure that neither the channel nor a parent takes goes to the thread's handler.
        List<Throwable> uncaught = new ArrayList<>();
        Thread.UncaughtExceptionHandler previous = Thread.currentThread().getUncaughtExceptionHandler();
        // Failures reaching the thread's handler are collected instead of ending the test.
        Thread.currentThread().setUncaughtExceptionHandler((thread, error) -> uncaught.add(error));
        try {
            BufferedChannel gone = new BufferedChannel(1);
            // Closing the channel first leaves the failure nowhere to go but the thread's handler.
            gone.closeOrCancel(null, false);
            new CancellableCompletion(null, gone).resumeWith(new FailureResult(boom));
            // With an open channel the failure is taken by the channel, so only boom is collected.
            new CancellableCompletion(null, new BufferedChannel(1)).resumeWith(new FailureResult(new IllegalStateException()));
            assertEquals(List.of(boom), uncaught);
        } finally {
            // Restoring the earlier handler keeps this replacement from leaking into later tests
            // on the same thread.
            Thread.currentThread().setUncaughtExceptionHandler(previous);
        }
    }

    @Test
    public void scopedContinuationResumesDirectlyOrThroughTheDispatcher() {
        List<Runnable> queued = new ArrayList<>();
        // The dispatcher only records blocks; they run when the test runs them.
        CoroutineDispatcher dispatcher = new CoroutineDispatcher() {
            @Override
            public void dispatch(ExecutionContext context, Runnable block) {
                queued.add(block);
            }
        };
        List<Object> resumed = new ArrayList<>();
        FunctionArityBase frame = new FunctionArityBase(new ContinuationCaller() {
            @Override
            public ExecutionContext getContext() {
                return dispatcher;
            }

            @Override
            public void resumeWith(Object result) {
                resumed.add(result);
            }
        }) {
            @Override
            public Object invokeSuspend(Object result) {
                // The frame's text shows which value resumed it, and its completion records that
                // text.
                return "frame " + result;
            }
        };
        ResumableContinuation scope = new ResumableContinuation(dispatcher, frame);
        // Resuming the scope directly runs the frame at once, before any queued block is run.
        scope.resumeWith(42);
        // A FailureResult is handed to invokeSuspend as it is, so its text appears in the frame's
        // output.
        new ResumableContinuation(dispatcher, frame).resumeWith(new FailureResult(boom));
        assertEquals(List.of("frame 42", "frame " + new FailureResult(boom)), resumed);
        scope.resumeWithException(new CompletedWithError(boom));
        // resumeWithException does not run the frame in place; the count stays at two until the
        // queue runs.
        assertEquals(2, resumed.size());
        queued.forEach(Runnable::run);
        // The dispatched resume gives the frame the same text as the direct FailureResult of boom.
        assertEquals(resumed.get(1), resumed.get(2));
    }

    static DeferredError failedCheck(int kind) {
        // Every check has value v, message Bad fold and a null third argument; only the kind
        // varies.
        return new DeferredError("v", "Bad fold", null, kind);
    }

    @Test
    public void deferredErrorThrowsLogsOrStaysQuietByKind() {
        DeferredError strict = failedCheck(1);
        // withLabel gives back the same check object here.
        assertSame(strict, strict.withLabel("more", value -> false));
        TracedError thrown = assertThrows(TracedError.class, strict::execute);
        assertEquals("Bad fold value: v", thrown.getMessage());
        // The trace starts at the caller of the check that failed (failedCheck here).
        assertEquals("deferredErrorThrowsLogsOrStaysQuietByKind", thrown.getStackTrace()[0].getMethodName());
        // Kinds 2 and 3 return null from execute instead of throwing.
        assertEquals(Arrays.asList(null, null), Arrays.asList(failedCheck(2).execute(), failedCheck(3).execute()));
        assertEquals("Bad fold value: v", ShadowLog.getLogsForTag("eh").get(0).msg);
        // The two calls leave a single entry under eh, so only one of these kinds logs.
        assertEquals(1, ShadowLog.getLogsForTag("eh").size());
        // A kind of 4 matches no branch, raising Kotlin's NoWhenBranchMatchedException.
        assertThrows(NoWhenBranchMatchedException.class, () -> failedCheck(4).execute());
    }
}
