// Stand-in for the module loader's API (not the loader's code): the loader replaces a call inside the
// named method of the game with a call to such a method; require is how many calls must be found.
package dev.wasteland.api.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface RedirectInvoke {
    String owner();

    String name();

    String descriptor();

    String invokeOwner();

    String invokeName();

    String invokeDescriptor();

    int require();
}
