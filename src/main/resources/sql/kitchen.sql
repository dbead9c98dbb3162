CREATE TABLE tickets (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    ticket_id VARCHAR(50) NOT NULL,
    num_order INT NOT NULL,
    num_order_borne VARCHAR(20),
    origin VARCHAR(20) NOT NULL,
    type VARCHAR(20),
    paid BOOLEAN NOT NULL,
    total DOUBLE NOT NULL,
    barcode VARCHAR(30),
    date DATETIME NOT NULL
);

CREATE TABLE ticket_lines (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    ticket INT NOT NULL,
    num_line INT NOT NULL,
    product_id VARCHAR(50),
    name VARCHAR(100),
    quantity DOUBLE NOT NULL,
    place_served VARCHAR(20),
    time_served VARCHAR(20),
    details TEXT,
    FOREIGN KEY (ticket) REFERENCES tickets(id) ON DELETE CASCADE
);
