package srv.commands;

import java.sql.Connection;
import java.util.function.Supplier;

import com.inet.jj.srv.JavaCommand;
import com.inet.jj.srv.JavaCommandFactory;

/**
 * Registers a command that needs no connection of its own: each prepared command is a new one from the supplier.
 */
public class SimpleJavaCommandFactory extends JavaCommandFactory {

    private final Supplier<? extends JavaCommand> supplier;

    private SimpleJavaCommandFactory( Supplier<? extends JavaCommand> supplier ) {
        this.supplier = supplier;
    }

    /**
     * @param supplier creates the command, such as its constructor
     * @return the factory
     */
    public static SimpleJavaCommandFactory of( Supplier<? extends JavaCommand> supplier ) {
        return new SimpleJavaCommandFactory( supplier );
    }

    @Override
    public JavaCommand prepareCommand( Connection con ) {
        return supplier.get();
    }
}
