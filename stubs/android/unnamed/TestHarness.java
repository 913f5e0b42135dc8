// Stand-in for an internal of the Appsee SDK that package unnamed uses but lacks: the SDK's own test
// instrumentation, which AppContext does not count as a foreign test runner.
package unnamed;

import android.app.Instrumentation;

class TestHarness extends Instrumentation {
}
