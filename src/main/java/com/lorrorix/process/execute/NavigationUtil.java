/*
 * Registers a hook named "navigation" whose pre, execute and after callbacks do nothing, so it
 * takes part in a process run without changing the content.
 */
package com.lorrorix.process.execute;

import com.lorrorix.process.IProcessExecute;
import com.lorrorix.process.domain.ProcessContent;

import org.springframework.stereotype.Component;

@Component
public class NavigationUtil  implements IProcessExecute {
    @Override
    public void pre(ProcessContent content) {

    }

    @Override
    public String getName() {
        return "navigation";
    }

    @Override
    public void execute(ProcessContent content) {

    }

    @Override
    public void after(ProcessContent content) {

    }
}
