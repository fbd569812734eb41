-- The table that the JDBC and JPA storage services share. Context and key compare
-- case-sensitively: on MariaDB, give the table a binary collation.
CREATE TABLE StorageRecords (
    context VARCHAR(255) NOT NULL,
    record_key VARCHAR(255) NOT NULL,
    record_value VARCHAR(4000) NOT NULL,
    expiration BIGINT,
    PRIMARY KEY (context, record_key)
);
