/*
 * Starts the app with the default test settings and walks through its first screens. The login
 * lists both users, and choosing one shows that user's name beside a Glory label. openGlory must
 * return a controller and leave a window open. The test also checks that repeated calls give back
 * the same cash index and the same bean.
 */
package com.telvozo.pos.forms;

import static com.telvozo.TestSupport.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telvozo.TestSupport;
import com.telvozo.basic.BasicStorage;
import com.telvozo.controllers.GloryController;

import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.Labeled;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

class JRootAppTest {

    /**
     * Reads the scene root's children on the FX thread through fx and returns their texts in
     * order. Every child must be a Labeled, or the cast throws ClassCastException.
     * JRootAppIdleTest also uses this method.
     */
    static List<String> texts(JRootApp app) throws Exception {
        return fx(() -> app.getScene().getRoot().getChildrenUnmodifiable().stream()
                .map(n -> ((Labeled) n).getText()).collect(Collectors.toList()));
    }

    @Test
    void startsOnTheLoginAndOpensTheGloryScreenForTheUserChosen() throws Exception {
        JRootApp app = TestSupport.app(TestSupport.settings());
        assertEquals(app, BasicStorage.getObject("APP_ROOT_INSTANCE"));
        assertEquals(List.of("Connexion", "Administrateur (Administrateur)", "Employe (Employe)"), texts(app));
        assertEquals(Integer.valueOf(4), AppLocal.dateEnd);
        assertTrue(AppLocal.DISPLAY_NUM_ORDER && !AppLocal.DEACTIVE_QUANTITY);

        TestSupport.login(app, "Administrateur");
        assertEquals("0", AppLocal.user.getId());
        assertEquals(List.of("Administrateur", "Glory"), texts(app));
        GloryController glory = fx(app::openGlory);
        assertNotNull(glory);
        assertTrue(fx(() -> Window.getWindows().size()) > 0);

        // Two calls must return equal values, and getBean must return the very same object for the
        // same name, so repeated lookups are expected to hand back the first result.
        String cash = app.getActiveCashIndex();
        assertEquals(cash, app.getActiveCashIndex());
        assertSame(app.getBean("com.telvozo.dao.DataLogicSales"), app.getBean("com.telvozo.dao.DataLogicSales"));
    }
}
