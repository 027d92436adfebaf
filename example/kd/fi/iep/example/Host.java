// Plays the host platform's part for a try of the plug-ins:
//   <data.sql> <entity> <operation> <pk>...  runs the data file, then the operation, and prints
//                                            the result and the three log tables;
//   mq <message>...                          hands each message to BillImageConsumer.
package kd.fi.iep.example;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;

import kd.bos.dataentity.OperateOption;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.iep.mq.BillImageConsumer;

public class Host {
    public static void main(String[] args) throws Exception {
        // With "mq" first, each later argument serves as both the message body and its message id,
        // and it is never marked as a resend; the acknowledger only prints the id.
        if ("mq".equals(args[0])) {
            for (String message : Arrays.copyOfRange(args, 1, args.length)) {
                // A new consumer is made for each message, so no consumer state carries from one
                // message to the next.
                new BillImageConsumer().onMessage(message, message, false, id -> System.out.println("acknowledged " + id));
            }
            return;
        }
        // This one statement runs the data script and later the log-table queries, on the same
        // connection that the service helpers use through DB.
        Statement statement = DB.getConnection().createStatement();
        // Quotes are doubled so that the path stays one SQL string literal: a file it's.sql is
        // read as 'it''s.sql'.
        statement.execute("RUNSCRIPT FROM '" + args[0].replace("'", "''") + "'");
        // Every argument from the fourth on is parsed as a Long primary key; one that is not a
        // number throws before the operation runs.
        Object[] pks = Arrays.stream(args, 3, args.length).map(Long::valueOf).toArray();
        // executeOperate takes the operation before the entity, so args[2] and args[1] are swapped
        // relative to the command line.
        OperationResult result = OperationServiceHelper.executeOperate(args[2], args[1], pks, OperateOption.create());
        System.out.println("success: " + result.getSuccessPkIds());
        // These errors are per-key errors such as a key with no row; validator messages come from
        // the validate result below.
        result.getAllErrorInfo().forEach(error -> System.out.println("error " + error.getPkValue() + ": " + error.getMessage()));
        result.getValidateResult().getValidateErrors().forEach(validateResult -> validateResult.getAllErrorInfo()
                .forEach(error -> System.out.println("message " + error.getPkValue() + ": " + error.getMessage())));
        if (result.getMessage() != null) {
            System.out.println("message: " + result.getMessage());
        }
        // The log tables are read with plain SQL, so their full rows show whatever the operation
        // changed.
        for (String table : new String[]{"t_gl_intellschemasumlog", "t_gl_intellopersumlog", "t_iep_intellexecdetaillog"}) {
            System.out.println(table);
            try (ResultSet rows = statement.executeQuery("select * from " + table + " order by fid")) {
                while (rows.next()) {
                    StringBuilder line = new StringBuilder(" ");
                    // Each row prints as two leading spaces followed by lower-cased column=value
                    // pairs.
                    for (int i = 1; i <= rows.getMetaData().getColumnCount(); i++) {
                        line.append(' ').append(rows.getMetaData().getColumnLabel(i).toLowerCase()).append('=').append(rows.getObject(i));
                    }
                    System.out.println(line);
                }
            }
        }
    }
}
