/*
 * Drives CardManager through its public operations against CardBackendServer, a local backend that
 * the tests reach through the "trsdk.backend.url" system property. Each operation returns a code
 * at once: 1 means started, 2 means refused by validation with no callback, 4 means refused
 * because another operation is still running. The outcome arrives later through the callback,
 * which the Answer proxy records. The helpers call and cards assert that code 1 was returned and
 * then wait for the expected callback method.
 */
package com.dorvero.trsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dorvero.trsdk.backend.CardBackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** CardManager's operations through its own API, against the card backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CardManagerTest {

    /**
     * Sixteen hex digits, so IdmValidator accepts it.
     */
    private static final String IDM = "0123456789ABCDEF";

    private CardBackendServer backend;
    private Context context;
    private CardManager manager;

    @Before
    public void setUp() throws Exception {
        // A fresh backend for each test, so no cards carry over between tests.
        backend = CardBackendServer.start();
        // Must be set before any operation starts; tearDown clears it and stops the server.
        System.setProperty("trsdk.backend.url", backend.url());
        context = RuntimeEnvironment.getApplication();
        manager = new CardManager(context, "1234", "01", "tsp-1", "wallet-1", "tenant-1");
    }

    @After
    public void tearDown() {
        System.clearProperty("trsdk.backend.url");
        backend.stop();
    }

    @Test
    public void registerThenCardListReturnsTheCard() throws Exception {
        Answer empty = new Answer();
        // The code 1 is returned before the answer arrives; list[0] is the IDm, list[1] the card
        // status and list[3] the cards.
        assertEquals(1, manager.getCardList(null, empty.as(IGetCardListCallback.class)));
        Object[] list = empty.await("onSuccess");
        // With no cards, the status is "0" and the list is empty.
        assertEquals("0", list[1]);
        assertTrue(((List<?>) list[3]).isEmpty());

        Answer registered = new Answer();
        assertEquals(1, manager.register(IDM, "fcm-token", registered.as(IRegisterCallback.class)));
        assertEquals("registered", registered.await("onSuccess")[0]);
        // The screen registers with an empty token when Firebase gives none: the card is kept once.
        Answer again = new Answer();
        assertEquals(1, manager.register(IDM, "", again.as(IRegisterCallback.class)));
        // Registering the same IDm again answers "updated", not "registered", and adds no second
        // card.
        assertEquals("updated", again.await("onSuccess")[0]);

        List<CardInfo> cards = cards(null, "1", IDM);
        assertEquals(1, cards.size());
        String cid = cards.get(0).getCid();
        // Filtering by the card's own cid keeps status "1" with the same IDm.
        cards(cid, "1", IDM);
        // An unknown cid answers status "2".
        cards("99", "2", IDM);
    }

    @Test
    public void eachOperationAnswersItsCallback() throws Exception {
        // Provisioning chain: enrollToken's provisioning id feeds the option list, the choice, the
        // OTP check and deployToken, in that order.
        String provisioningId = (String) call(a -> manager.enrollToken("token-1", "5678", "fcm", null,
                a.as(IEnrollTokenCallback.class)), "onSuccess")[0];
        assertEquals(List.of("SMS"), call(a -> manager.getIDVOptionList(provisioningId,
                a.as(IGetIDVOptionListCallback.class)), "onSuccess")[0]);
        call(a -> manager.chooseIDVOption(provisioningId, "SMS", a.as(IChooseIDVOptionCallback.class)), "onSuccess");
        // The OTP is the one the backend recorded for this provisioning, so the check succeeds.
        call(a -> manager.verifyOTP(provisioningId, backend.sentOtp(provisioningId),
                a.as(IVerifyOTPCallback.class)), "onSuccess");
        // deployToken's first argument is the cid of the new card.
        String deployed = (String) call(a -> manager.deployToken(provisioningId, "true",
                a.as(IDeployTokenCallback.class)), "onSuccess")[0];
        String requested = (String) call(a -> manager.requestCard("token-2", "false", "fcm",
                a.as(IRequestCardCallback.class)), "onSuccess")[0];
        // requestCard starts a provisioning with its own, different id.
        assertNotEquals(provisioningId, requested);

        call(a -> manager.register(IDM, "fcm", a.as(IRegisterCallback.class)), "onSuccess");
        List<CardInfo> cards = cards(null, "1", null);
        // The deployed card comes first in the list, and the registered one second.
        assertEquals(deployed, cards.get(0).getCid());
        String registered = cards.get(1).getCid();
        call(a -> manager.changePriority(registered, a.as(IChangePriorityCallback.class)), "onSuccess");
        // changePriority moves the registered card to the front.
        assertEquals(registered, cards(null, "1", IDM).get(0).getCid());

        call(a -> manager.deleteCard(deployed, a.as(IDeleteCardCallback.class)), "onSuccess");
        call(a -> manager.issuerDeleteCard(registered, a.as(IIssuerDeleteCardCallback.class)), "onSuccess");
        // After both deletions, status "0" with an empty list; an empty IDm skips no check,
        // because only null does.
        assertTrue(cards(null, "0", "").isEmpty());

        CardArt cardArt = manager.getCardArt();
        assertEquals(1, cardArt.getResultCode());
        // getCardArt answers at once with result code 1 and a bitmap 86 pixels wide.
        assertEquals(86, cardArt.getData().getWidth());
    }

    @Test
    public void invalidValuesReturnTwoWithoutCallbackOrBackend() throws Exception {
        Answer refused = new Answer();
        IRegisterCallback register = refused.as(IRegisterCallback.class);
        // "0123" is too short for an IDm, and the next IDm fails on the non-hex 'G'.
        assertEquals(2, manager.register("0123", "fcm", register));
        assertEquals(2, manager.register("0123456789ABCDEG", "fcm", register));
        // A null token is refused, while the empty token used earlier is accepted; a space also
        // fails.
        assertEquals(2, manager.register(IDM, null, register));
        assertEquals(2, manager.register(IDM, "fcm token", register));
        assertEquals(2, manager.register(IDM, "fcm", null));
        // "12-34" fails the cid pattern, and a null cid is refused where the cid is required.
        assertEquals(2, manager.getCardList("12-34", refused.as(IGetCardListCallback.class)));
        assertEquals(2, manager.changePriority(null, refused.as(IChangePriorityCallback.class)));
        // "123" has three digits where the four digits "5678" passed above.
        assertEquals(2, manager.enrollToken("token", "123", "fcm", null, refused.as(IEnrollTokenCallback.class)));
        // "yes" is neither "true" nor "false", "12" is too short for an OTP, "" is no option id,
        // and "P 1" has a space.
        assertEquals(2, manager.requestCard("token", "yes", "fcm", refused.as(IRequestCardCallback.class)));
        assertEquals(2, manager.verifyOTP("P1", "12", refused.as(IVerifyOTPCallback.class)));
        assertEquals(2, manager.chooseIDVOption("P1", "", refused.as(IChooseIDVOptionCallback.class)));
        assertEquals(2, manager.getIDVOptionList("P 1", refused.as(IGetIDVOptionListCallback.class)));
        // An empty provisioning token is refused.
        assertEquals(2, manager.requestCard("", "true", "fcm", refused.as(IRequestCardCallback.class)));
        // Each manager has one bad setting, from a null context to a null tenant id; every
        // operation on it answers 2.
        CardManager[] misconfigured = {
                new CardManager(null, "1234", "01", "tsp-1", "wallet-1", "tenant-1"),
                new CardManager(context, "12-34", "01", "tsp-1", "wallet-1", "tenant-1"),
                new CardManager(context, "1234", "01A", "tsp-1", "wallet-1", "tenant-1"),
                new CardManager(context, "1234", "01", "", "wallet-1", "tenant-1"),
                new CardManager(context, "1234", "01", "tsp-1", "wallet 1", "tenant-1"),
                new CardManager(context, "1234", "01", "tsp-1", "wallet-1", null)};
        for (CardManager each : misconfigured) {
            assertEquals(2, each.getCardList(null, refused.as(IGetCardListCallback.class)));
            assertEquals(2, each.getCardArt().getResultCode());
        }

        // Nothing was started: the lock is free, no card was added, and no callback ran.
        assertTrue(cards(null, "0", "").isEmpty());
        // The latch is still at 1, so none of the refused calls answered its callback.
        assertEquals(1, refused.done.getCount());
    }

    @Test
    public void secondOperationWhileOneRunsIsRefusedWithFour() throws Exception {
        // A backlog-1 loopback socket that answers nothing until the test accepts, so the first
        // operation stays running.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("trsdk.backend.url", "http://127.0.0.1:" + silent.getLocalPort() + "/trsdk/");
            Answer first = new Answer();
            Answer second = new Answer();
            assertEquals(1, manager.getCardList(null, first.as(IGetCardListCallback.class)));
            // While getCardList is waiting, a different operation and the same one are both
            // refused with 4.
            assertEquals(4, manager.register(IDM, "fcm", second.as(IRegisterCallback.class)));
            assertEquals(4, manager.getCardList(null, second.as(IGetCardListCallback.class)));

            // The backend fails the running operation: it answers onError and frees the lock.
            try (Socket socket = silent.accept()) {
                readRequest(socket.getInputStream());
                OutputStream out = socket.getOutputStream();
                // A 500 with an empty body makes the running operation fail with
                // COMMUNICATION_ERROR.
                out.write("HTTP/1.1 500 Error\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                        .getBytes(StandardCharsets.US_ASCII));
                out.flush();
                ErrorData error = (ErrorData) first.await("onError")[0];
                assertEquals(ErrorData.COMMUNICATION_ERROR, error.getErrorCode());
            }
            // The refused calls never answer, even after the running one ends.
            assertEquals(1, second.done.getCount());
        }
        System.setProperty("trsdk.backend.url", backend.url());
        // Back on the real backend, an operation starts and succeeds again, so the lock was freed
        // after the error.
        call(a -> manager.register(IDM, "fcm", a.as(IRegisterCallback.class)), "onSuccess");
    }

    @Test
    public void backendErrorAnswerReachesOnError() throws Exception {
        ErrorData error = (ErrorData) call(a -> manager.changePriority("1234",
                a.as(IChangePriorityCallback.class)), "onError")[0];
        // The backend has no card "1234", and its error code "E0002" reaches onError unchanged.
        assertEquals("E0002", error.getErrorCode());
    }

    /**
     * Fetches the card list and checks its status; the IDm is checked only when idm is not null.
     */
    private List<CardInfo> cards(String cid, String cardStatus, String idm) throws Exception {
        Object[] list = call(a -> manager.getCardList(cid, a.as(IGetCardListCallback.class)), "onSuccess");
        assertEquals(cardStatus, list[1]);
        if (idm != null) {
            assertEquals(idm, list[0]);
        }
        @SuppressWarnings("unchecked")
        List<CardInfo> cards = (List<CardInfo>) list[3];
        return cards;
    }

    /**
     * Fails at once unless the operation returned 1, then waits for the named callback method.
     */
    private static Object[] call(Operation operation, String expected) throws Exception {
        Answer answer = new Answer();
        assertEquals(1, operation.start(answer));
        return answer.await(expected);
    }

    /** Reads one HTTP request (head and Content-Length body) so the answer follows it. */
    private static void readRequest(InputStream in) throws Exception {
        // Reads one byte at a time until the blank line that ends the head.
        StringBuilder head = new StringBuilder();
        while (!head.toString().endsWith("\r\n\r\n")) {
            head.append((char) in.read());
        }
        // The head is lower-cased so that any spelling of Content-Length is found; a head without
        // it throws here.
        String length = head.toString().toLowerCase().split("content-length: ")[1].split("\r\n")[0];
        in.readNBytes(Integer.parseInt(length.trim()));
    }

    /**
     * One card operation, started with the Answer that will receive its callback.
     */
    private interface Operation {
        int start(Answer answer);
    }

    /** Any callback interface: records which method answered, and with what. */
    private static class Answer implements InvocationHandler {
        /**
         * One answer opens the latch; a later call would overwrite method and args.
         */
        final CountDownLatch done = new CountDownLatch(1);
        volatile String method;
        volatile Object[] args;

        <T> T as(Class<T> type) {
            return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, this));
        }

        @Override
        public Object invoke(Object proxy, Method m, Object[] a) {
            // equals, hashCode and toString are answered here, so those calls on the proxy never
            // count as an answer.
            if (m.getDeclaringClass() == Object.class) {
                return m.getName().equals("equals") ? proxy == a[0] : m.getName().equals("hashCode")
                        ? System.identityHashCode(proxy) : "Answer";
            }
            method = m.getName();
            args = a;
            done.countDown();
            return null;
        }

        Object[] await(String expected) throws InterruptedException {
            // Waits up to 20 seconds, then checks which callback method answered.
            assertTrue("no answer", done.await(20, TimeUnit.SECONDS));
            assertEquals(expected, method);
            return args;
        }
    }
}
