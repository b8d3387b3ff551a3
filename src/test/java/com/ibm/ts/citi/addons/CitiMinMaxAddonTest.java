/*
 * Builds a small e4 model of one window with two part stacks, each backed by a real CTabFolder,
 * and replaces the model and event services with dynamic proxies. The event broker proxy keeps the
 * handler the addon subscribes, and tag sends that handler a tags-change event for one stack. The
 * test checks that maximising the CitiView stack minimises only the other stack, and that removing
 * the tag leaves neither stack with any tag.
 */
package com.ibm.ts.citi.addons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.ts.citi.util.CitiProperties;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.MApplicationFactory;
import org.eclipse.e4.ui.model.application.ui.MElementContainer;
import org.eclipse.e4.ui.model.application.ui.MUIElement;
import org.eclipse.e4.ui.model.application.ui.basic.MBasicFactory;
import org.eclipse.e4.ui.model.application.ui.basic.MPartStack;
import org.eclipse.e4.ui.model.application.ui.basic.MTrimmedWindow;
import org.eclipse.e4.ui.workbench.UIEvents;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * Maximising one area stack and restoring it, as the e4 min/max addon tags them.
 */
public class CitiMinMaxAddonTest {

    private EventHandler handler;

    /**
     * Recursive search of the model by type, which the model service proxy uses as its answer to a
     * find call.
     */
    private static void collect(MUIElement element, Class<?> type, List<Object> found) {
        if (type.isInstance(element)) {
            found.add(element);
        }
        if (element instanceof MElementContainer) {
            for (Object child : ((MElementContainer<?>) element).getChildren()) {
                collect((MUIElement) child, type, found);
            }
        }
    }

    /**
     * Each stack gets one part and a tab folder with one item set as its widget, so the stack
     * looks rendered with one tab.
     */
    private MPartStack stack(MTrimmedWindow window, String id, Shell shell) {
        MPartStack stack = MBasicFactory.INSTANCE.createPartStack();
        stack.setElementId(id);
        stack.getChildren().add(MBasicFactory.INSTANCE.createPart());
        CTabFolder folder = new CTabFolder(shell, SWT.NONE);
        new CTabItem(folder, SWT.NONE);
        stack.setWidget(folder);
        window.getChildren().add(stack);
        return stack;
    }

    /**
     * Builds the event posted when a tag is added or removed. It carries the element, the event
     * type and Maximized as the new or old value, chosen by valueKey.
     */
    private void tag(MPartStack stack, String type, String valueKey) {
        Map<String, Object> props = new HashMap<String, Object>();
        props.put(UIEvents.EventTags.ELEMENT, stack);
        props.put(UIEvents.EventTags.TYPE, type);
        props.put(valueKey, "Maximized");
        // The handler is called directly, so no broker routing is involved.
        handler.handleEvent(new Event("org/eclipse/e4/ui/model/application/ApplicationElement/tags/" + type, props));
    }

    @Test
    public void maximiseAndRestoreTagOnlyTheOtherArea() {
        Shell shell = new Shell(Display.getDefault());
        MApplication app = MApplicationFactory.INSTANCE.createApplication();
        MTrimmedWindow window = MBasicFactory.INSTANCE.createTrimmedWindow();
        app.getChildren().add(window);
        MPartStack citi = stack(window, "com.ibm.ts.citi.view.area.CitiView", shell);
        MPartStack hamlet = stack(window, "com.ibm.ts.citi.view.area.Hamlet", shell);
        // These shared static fields stay replaced for the rest of the JVM; the test does not
        // restore them.
        CitiProperties.app = app;
        CitiProperties.modelService = (EModelService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { EModelService.class }, (proxy, method, args) -> {
                    List<Object> found = new ArrayList<Object>();
                    collect((MUIElement) args[0], (Class<?>) args[2], found);
                    return found;
                });
        CitiMinMaxAddon addon = new CitiMinMaxAddon();
        addon.eventBroker = (IEventBroker) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { IEventBroker.class }, (proxy, method, args) -> {
                    // Keeps the handler passed as the second argument of subscribe; every call
                    // returns true, which also answers subscribe's boolean.
                    if (method.getName().equals("subscribe")) {
                        handler = (EventHandler) args[1];
                    }
                    return true;
                });
        addon.hookListeners();

        // ADD with Maximized as the new value acts as maximising the CitiView stack.
        tag(citi, UIEvents.EventTypes.ADD, UIEvents.EventTags.NEW_VALUE);
        assertTrue(hamlet.getTags().contains("Minimized"));
        assertFalse(citi.getTags().contains("Minimized"));

        // REMOVE with Maximized as the old value acts as restoring; afterwards neither stack keeps
        // any tag.
        tag(citi, UIEvents.EventTypes.REMOVE, UIEvents.EventTags.OLD_VALUE);
        assertEquals(0, hamlet.getTags().size());
        assertEquals(0, citi.getTags().size());
        shell.dispose();
    }
}
