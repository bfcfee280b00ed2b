/*
 * Stands in for the registrar of the Firebase installations library (whose service, a Google
 * server, can't be had): gives FirebaseApp the LocalInstallations as its FirebaseInstallationsApi.
 * Named in the manifest's ComponentDiscoveryService.
 */
package firebase;

import com.google.firebase.FirebaseApp;
import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.components.Dependency;
import com.google.firebase.installations.FirebaseInstallationsApi;

import java.util.Collections;
import java.util.List;

public class LocalInstallationsRegistrar implements ComponentRegistrar {

    @Override
    public List<Component<?>> getComponents() {
        return Collections.singletonList(Component.builder(FirebaseInstallationsApi.class)
                .add(Dependency.required(FirebaseApp.class))
                .factory(container -> {
                    FirebaseApp app = container.get(FirebaseApp.class);
                    return new LocalInstallations(app.getApplicationContext(), app.getPersistenceKey());
                })
                .build());
    }
}
