/*
 * Checks CompanionHelper's static utilities on hand-made input under Robolectric, each test
 * feeding one group of helpers input a caller would pass and asserting exact results or exception
 * types. The last test subclasses CompanionHelper as an operation over an argument map to check
 * its instance side. That test checks how the operation describes itself, reads its no-result
 * flag, extracts SQL and arguments, and forwards results to a delegate.
 */
package app.telephony;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContextWrapper;
import android.graphics.Rect;
import android.view.WindowManager;

import bridge.FlutterViewLink;

import coroutines.CombinedContext;
import coroutines.ContextElement;
import coroutines.Continuation;
import coroutines.ContinuationImpl;
import coroutines.ContinuationInterceptor;
import coroutines.CoroutineContext;
import coroutines.CoroutineDispatcher;
import coroutines.DispatchedContinuation;

import futures.AbstractFuture;
import futures.Listener;
import futures.Waiter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import support.ArraySet;
import support.Failure;
import support.OperationResult;
import support.SqlQuery;

/** CompanionHelper's general utilities, each on a caller's input. */
@RunWith(RobolectricTestRunner.class)
public class CompanionHelperTest {

    @Test
    public void deepEqualityAndHashingAgreeOnZerosNanArraysListsAndMaps() {
        // equalsDouble and equalsFloat treat 0.0 and -0.0 as equal and NaN as equal to itself,
        // unlike ==.
        assertTrue(CompanionHelper.equalsDouble(0.0, -0.0) && CompanionHelper.equalsDouble(Double.NaN, Double.NaN));
        assertTrue(CompanionHelper.equalsFloat(-0.0f, 0.0f) && !CompanionHelper.equalsFloat(1f, 2f));
        // The map keys are distinct int[] instances, so they match only if the arrays are compared
        // by content; the floats inside differ only in the sign of zero.
        Object first = Arrays.asList(new double[]{-0.0, Double.NaN}, Collections.singletonMap(new int[]{1}, -0.0f));
        Object second = Arrays.asList(new double[]{0.0, Double.NaN}, Collections.singletonMap(new int[]{1}, 0.0f));
        assertTrue(CompanionHelper.deepEquals(first, second));
        // deepHashCode has to agree with deepEquals, so these two equal structures must hash the
        // same.
        assertEquals(CompanionHelper.deepHashCode(first), CompanionHelper.deepHashCode(second));
        // Arrays of different element types, or numbers in different boxes, are unequal even when
        // the values match.
        assertFalse(CompanionHelper.deepEquals(new int[]{1}, new long[]{1}));
        assertFalse(CompanionHelper.deepEquals(1.0, 1.0f));
        assertFalse(CompanionHelper.deepEquals(new Object[]{"a"}, new Object[]{"a", "b"}));
    }

    @Test
    public void indexOfFindsKeysSharingAHashAndEncodesTheInsertionPoint() {
        // Hashes sorted ascending, with two keys sharing hash 5 and four entries in all.
        ArraySet set = new ArraySet(new int[]{3, 5, 5, 7}, new Object[]{"c", "e1", "e2", "g"}, 4);
        // The search lands in the run of equal hashes and then matches keys by equals, so e1 and
        // e2 each come back at their own index.
        assertEquals(2, CompanionHelper.indexOf(set, "e2", 5));
        assertEquals(1, CompanionHelper.indexOf(set, "e1", 5));
        // An absent key whose hash exists gives the complement of the slot after the run: ~3 is
        // -4.
        assertEquals(-4, CompanionHelper.indexOf(set, "e3", 5));
        // Hash 4 falls between 3 and 5, so the insertion point is 1, returned as ~1, which is -2.
        assertEquals(~1, CompanionHelper.indexOf(set, "d", 4));
        // An empty set gives insertion point 0, returned as ~0, which is -1.
        assertEquals(-1, CompanionHelper.indexOf(new ArraySet(new int[0], new Object[0], 0), "a", 1));
        // A stated size of 3 over one-entry arrays is reported as ConcurrentModificationException.
        assertThrows(ConcurrentModificationException.class, () -> CompanionHelper.indexOf(new ArraySet(new int[]{1}, new Object[]{"a"}, 3), "a", 9));
    }

    @Test
    public void suppressedAndUncheckedRethrowHelpersKeepTheOriginal() {
        IOException cause = new IOException("read");
        IOException closeFailure = new IOException("close");
        // When closing throws while a cause is pending, the close failure is attached to the cause
        // as suppressed instead of being thrown.
        CompanionHelper.closeFinally(() -> {
            throw closeFailure;
        }, cause);
        assertArrayEquals(new Throwable[]{closeFailure}, cause.getSuppressed());
        // Adding a throwable to itself is skipped, since Throwable.addSuppressed rejects
        // self-suppression, so the count stays at one.
        CompanionHelper.addSuppressedSafely(cause, cause);
        assertEquals(1, cause.getSuppressed().length);
        // A plain value returns normally; a Failure rethrows the very exception it wraps.
        CompanionHelper.unwrapThrowable("ok");
        assertSame(cause, assertThrows(IOException.class, () -> CompanionHelper.unwrapThrowable(new Failure(cause))));
    }

    @Test
    public void reflectionGuardAndReturnTypeCheck() throws Exception {
        // The block's result is returned. A ClassNotFoundException gives false; any other
        // exception propagates.
        assertTrue(CompanionHelper.guardReflection("ok", () -> true));
        assertFalse(CompanionHelper.guardReflection("missing", () -> {
            throw CompanionHelperTest.<RuntimeException>sneaky(new ClassNotFoundException());
        }));
        assertThrows(IllegalStateException.class, () -> CompanionHelper.guardReflection("other", () -> {
            throw new IllegalStateException();
        }));
        // The return type must equal the supplied class exactly: primitive int matches length(),
        // boxed Integer does not.
        assertTrue(CompanionHelper.returnTypeMatches(String.class.getMethod("length"), () -> int.class));
        assertFalse(CompanionHelper.returnTypeMatches(String.class.getMethod("length"), () -> Integer.class));
    }

    /**
     * T is erased at run time, so a checked exception leaves a lambda that cannot declare it.
     */
    private static <T extends Throwable> RuntimeException sneaky(Throwable thrown) throws T {
        throw (T) thrown;
    }

    @Test
    public void fromToIndexChecksBoundsBeforeOrder() {
        // from equal to to is an allowed empty range.
        CompanionHelper.checkFromToIndex(4, 4, 10);
        // from 12 is past size 10 and also greater than to 11; the out-of-bounds error wins, so
        // bounds are checked before order.
        assertThrows(IndexOutOfBoundsException.class, () -> CompanionHelper.checkFromToIndex(12, 11, 10));
        // Within bounds but from greater than to gives IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> CompanionHelper.checkFromToIndex(6, 3, 10));
    }

    @Test
    public void contextsCombineAndContinuationsAreInterceptedOnce() {
        ContextElement element = new ContextElement("name");
        CoroutineDispatcher dispatcher = new CoroutineDispatcher();
        // Combining with EMPTY returns the element itself, not a wrapper.
        assertSame(element, CompanionHelper.combineContexts(element, CombinedContext.EMPTY));
        CoroutineContext context = CompanionHelper.plus(element, dispatcher);
        // The dispatcher is found under the interceptor key, and the element under its own name.
        assertSame(dispatcher, context.get(ContinuationInterceptor.KEY));
        assertSame(element, context.get("name"));
        ContinuationImpl continuation = new ContinuationImpl(context);
        Continuation intercepted = CompanionHelper.intercepted(continuation);
        // Interception wraps the continuation in a DispatchedContinuation tied to the context's
        // dispatcher.
        assertSame(dispatcher, ((DispatchedContinuation) intercepted).dispatcher);
        // A second call returns the same wrapper, so interception happens once per continuation.
        assertSame(intercepted, CompanionHelper.intercepted(continuation));
        ContinuationImpl plain = new ContinuationImpl(element);
        // With no interceptor in the context, the continuation comes back unchanged.
        assertSame(plain, CompanionHelper.intercepted(plain));
    }

    @Test
    public void displayMetricsReachTheFlutterViewFromAWrappedActivity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FlutterViewLink view = new FlutterViewLink();
        // The activity is passed inside a ContextWrapper, so the helper has to unwrap it to reach
        // the window.
        CompanionHelper.updateDisplayMetrics(new ContextWrapper(activity), view);
        // The expected values come from the maximum window metrics and the display density.
        Rect bounds = activity.getSystemService(WindowManager.class).getMaximumWindowMetrics().getBounds();
        assertEquals(bounds.width(), view.flutterJNI.width, 0f);
        assertEquals(bounds.height(), view.flutterJNI.height, 0f);
        assertEquals(activity.getResources().getDisplayMetrics().density, view.flutterJNI.density, 0f);
        // An application context wraps no activity, so findActivity gives null.
        assertNull(CompanionHelper.findActivity(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void setAndListBuildersKeepOrderAndDropRepeats() {
        assertTrue(CompanionHelper.setOf().isEmpty());
        // Repeats are dropped and the order of first occurrence is kept.
        assertEquals("[a, b]", CompanionHelper.setOf("a", "b", "a").toString());
        // listOf(null) gives a one-element list holding null, not an empty list.
        assertEquals(Collections.singletonList(null), CompanionHelper.listOf(null));
    }

    @Test
    public void instanceSideDescribesTheOperationAndForwardsToItsDelegate() {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("sql", "SELECT * FROM t WHERE id = ?");
        arguments.put("arguments", Arrays.asList(5));
        // noResult given as the string "true" is not taken as true; only Boolean.TRUE counts, as
        // the check further down shows.
        arguments.put("noResult", "true");
        List<String> delegated = new ArrayList<>();
        OperationResult delegate = new OperationResult() {
            @Override
            public void c(String key, Object value) {
                delegated.add(key + "=" + value);
            }

            @Override
            public void m(Object obj) {
                delegated.add(String.valueOf(obj));
            }
        };
        CompanionHelper query = new Operation(28, arguments, delegate);
        // The description is the method, the SQL, then the argument list.
        assertEquals("query SELECT * FROM t WHERE id = ? [5]", query.toString());
        assertFalse(query.isNoResult());
        SqlQuery sql = query.toSqlQuery();
        assertEquals("SELECT * FROM t WHERE id = ?", sql.sql);
        assertEquals(Arrays.asList(5), sql.arguments);
        // c and m on the operation reach the delegate in call order.
        query.c("rows", 3);
        query.m("done");
        assertEquals(Arrays.asList("rows=3", "done"), delegated);
        arguments.put("noResult", Boolean.TRUE);
        assertTrue(new Operation(1, arguments, delegate).isNoResult());
        // With operation 1 and noResult now true, the description no longer matches the one above.
        assertNotEquals("query SELECT * FROM t WHERE id = ? [5]", new Operation(1, arguments, delegate).toString());
    }

    /** A caller's operation: arguments from a map, method "query". */
    private static final class Operation extends CompanionHelper {
        private final Map<String, Object> arguments;
        private final OperationResult delegate;

        Operation(int operation, Map<String, Object> arguments, OperationResult delegate) {
            super(operation);
            this.arguments = arguments;
            this.delegate = delegate;
        }

        @Override
        public Object getArgument(String key) {
            return arguments.get(key);
        }

        @Override
        public String getMethod() {
            // The method name used in the description above.
            return "query";
        }

        @Override
        public OperationResult getDelegate() {
            return delegate;
        }

        /**
         * Always outside a transaction.
         */
        @Override
        public boolean isInTransaction() {
            return false;
        }

        /**
         * These future and waiter hooks are stubbed: they do nothing or return false.
         */
        @Override
        public void notifyDone(Waiter first, Waiter second) {
        }

        @Override
        public void notifyCancel(Waiter waiter, Thread thread) {
        }

        @Override
        public boolean isRecoverable(AbstractFuture future, Listener listener) {
            return false;
        }

        @Override
        public boolean tryConsume(AbstractFuture future, Object expected, Object update) {
            return false;
        }

        @Override
        public boolean isSafeToAdd(AbstractFuture future, Waiter expected, Waiter update) {
            return false;
        }
    }
}
