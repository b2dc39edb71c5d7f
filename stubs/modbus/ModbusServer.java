/*
 * Stand-in for a Modbus TCP slave (a PLC or I/O device): the digitalpetri Modbus server that the
 * `modbus` part already depends on, serving one read-write process image (coils, discrete
 * inputs, holding and input registers) for every unit id on 127.0.0.1. What a client writes is
 * what it reads back; nothing is canned.
 *
 * Run after `mvn install` (modbus/target/module-runtime holds the jars after tools/modules):
 *   java -cp "$(ls modbus/target/module-runtime/*.jar | paste -sd:)" stubs/modbus/ModbusServer.java PORT
 */
import com.digitalpetri.modbus.server.ModbusTcpServer;
import com.digitalpetri.modbus.server.ProcessImage;
import com.digitalpetri.modbus.server.ReadWriteModbusServices;
import com.digitalpetri.modbus.tcp.server.NettyTcpServerTransport;
import java.util.Optional;

public class ModbusServer {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 5020;
        var image = new ProcessImage();
        var server = ModbusTcpServer.create(
                NettyTcpServerTransport.create(cfg -> { cfg.bindAddress = "127.0.0.1"; cfg.port = port; }),
                new ReadWriteModbusServices() {
                    @Override protected Optional<ProcessImage> getProcessImage(int unitId) { return Optional.of(image); }
                });
        server.start();
        System.out.println("Modbus TCP stand-in on 127.0.0.1:" + port);
        Thread.currentThread().join();
    }
}
