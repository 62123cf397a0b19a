/*
 * Drives the licence screens in two ordered steps on one phone. The name order runs the refused
 * purchase first, and the grant in the second test acts on the flow that the first one leaves
 * showing.
 */
package Shadow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LicenceFlowTest {
    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
    }

    @Test
    public void startShowsPurchaseFlowAndBuyingComesBackUnpaid() throws Exception {
        // A fresh start without a licence shows the purchase flow on its info page, and FIRE opens
        // the menu with two purchase rows.
        final LMGFlow flow = (LMGFlow) Phone.current();
        assertEquals(1, flow.level);
        Phone.press(Canvas.FIRE);
        assertEquals(3, flow.level);
        assertEquals("Full game", flow.rows[0].sDisplayText);
        assertEquals("3.00", flow.rows[0].sPrice);
        assertEquals(2, flow.rows.length);
        Phone.press(Canvas.DOWN);
        // Buying the second option brings back a new purchase flow, not the game: mainPrg stays
        // null.
        Phone.press(Canvas.FIRE);
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return Phone.current() != flow;
            }
        }, 5000);
        LMGFlow answer = (LMGFlow) Phone.current();
        assertEquals(1, answer.level);
        assertEquals(2, answer.rows.length);
        assertTrue(Phone.midlet.mainPrg == null);
    }

    @Test
    public void thenGrantedLicencePlayStartsTheGameScreen() throws Exception {
        final Object purchaseFlow = Phone.current();
        // Status 0 grants the licence, as Phone.play also does, and the shown flow is replaced by
        // the licensed one.
        Phone.midlet._notifyStatus(0);
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return Phone.current() != purchaseFlow;
            }
        }, 5000);
        LMGFlow flow = (LMGFlow) Phone.current();
        // The commands go through the host, so the licensed listener handles them. Menu opens the
        // Play row and Back returns to the info page. Next then Select start the game.
        Phone.host().commandAction(flow.menuCommand, flow);
        assertEquals(3, flow.level);
        assertEquals("Play", flow.rows[0].sDisplayText);
        Phone.host().commandAction(flow.backCommand, flow);
        assertEquals(1, flow.level);
        Phone.host().commandAction(flow.nextCommand, flow);
        Phone.host().commandAction(flow.actionCommand, flow);
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return Phone.current() instanceof GameScreen;
            }
        }, 5000);
        assertSame(Phone.midlet.mainPrg.canvas, Phone.current());
        assertNotSame(null, Phone.midlet.mainPrg.gameThread);
    }
}
