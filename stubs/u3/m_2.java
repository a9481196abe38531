// Stand-in for Tencent X5's PermissionRequest (obfuscated name u3.m_2), handing on to android.webkit.PermissionRequest.
package u3;

import android.webkit.PermissionRequest;

public class m_2 {
    private final PermissionRequest request;

    public m_2(PermissionRequest request) {
        this.request = request;
    }

    /** getResources() */
    public String[] a() {
        return request.getResources();
    }

    /** grant(String[]) */
    public void b(String[] resources) {
        request.grant(resources);
    }
}
