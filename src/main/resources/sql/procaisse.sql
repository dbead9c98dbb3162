CREATE TABLE roles (
    id VARCHAR(50) NOT NULL PRIMARY KEY,
    name VARCHAR(100) NOT NULL,
    permissions TEXT
);

CREATE TABLE people (
    id VARCHAR(50) NOT NULL PRIMARY KEY,
    name VARCHAR(100) NOT NULL,
    role VARCHAR(50) NOT NULL REFERENCES roles(id)
);

INSERT INTO roles (id, name, permissions) VALUES ('1', 'Administrateur', 'glory.functions,glory.advanced'), ('2', 'Employe', '');

INSERT INTO people (id, name, role) VALUES ('0', 'Administrateur', '1'), ('1', 'Employe', '2');

CREATE TABLE closedcash (
    money VARCHAR(50) NOT NULL PRIMARY KEY,
    host VARCHAR(100) NOT NULL,
    datestart DATETIME NOT NULL,
    dateend DATETIME
);

CREATE TABLE transaction_money (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    terminal VARCHAR(50) NOT NULL,
    libelle VARCHAR(100) NOT NULL,
    amount DOUBLE NOT NULL,
    timestampgdh DATETIME NOT NULL,
    description VARCHAR(255),
    people_id VARCHAR(50)
);

CREATE TABLE taxes (
    id VARCHAR(50) NOT NULL PRIMARY KEY,
    name VARCHAR(100) NOT NULL,
    rate DOUBLE NOT NULL
);

CREATE TABLE printers (
    id INT NOT NULL PRIMARY KEY,
    name VARCHAR(100) NOT NULL,
    ip VARCHAR(100),
    number INT NOT NULL DEFAULT 1,
    kind VARCHAR(20) NOT NULL DEFAULT 'cuisine'
);

INSERT INTO printers (id, name, ip, number, kind) VALUES (1, 'Caisse', '127.0.0.1:9100', 1, 'caisse');

CREATE TABLE products (
    id VARCHAR(50) NOT NULL PRIMARY KEY,
    name VARCHAR(100) NOT NULL,
    price DOUBLE NOT NULL DEFAULT 0,
    tax_onsite VARCHAR(50),
    tax_takeaway VARCHAR(50),
    printer_id INT NOT NULL DEFAULT -1,
    printer_label INT NOT NULL DEFAULT -1,
    display_kitchen INT NOT NULL DEFAULT -1
);

CREATE TABLE product_ingredients (
    product_id VARCHAR(50) NOT NULL,
    name VARCHAR(100) NOT NULL,
    included BOOLEAN NOT NULL DEFAULT TRUE
);

CREATE TABLE marque_nf (
    company VARCHAR(100), adresse1 VARCHAR(200), zip_code VARCHAR(20), city VARCHAR(100), country VARCHAR(100),
    siret VARCHAR(20), code_naf VARCHAR(20), intra_tva VARCHAR(30)
);

CREATE TABLE tickets (
    id VARCHAR(50) NOT NULL PRIMARY KEY,
    ticket_id INT NOT NULL,
    ticket_type INT NOT NULL DEFAULT 0,
    numero_order INT NOT NULL,
    num_order_kitchen INT NOT NULL DEFAULT 0,
    type VARCHAR(20),
    status VARCHAR(20),
    date DATETIME NOT NULL,
    active_cash VARCHAR(50),
    location VARCHAR(50),
    serveur BOOLEAN NOT NULL DEFAULT TRUE,
    customer VARCHAR(50),
    total DOUBLE NOT NULL,
    nb_lines INT NOT NULL DEFAULT 0
);

CREATE TABLE ticket_lines (
    ticket VARCHAR(50) NOT NULL,
    line INT NOT NULL,
    product_id VARCHAR(50),
    name VARCHAR(100),
    price DOUBLE NOT NULL,
    units DOUBLE NOT NULL,
    discount DOUBLE NOT NULL DEFAULT 0,
    tax_id VARCHAR(50),
    tax_rate DOUBLE NOT NULL DEFAULT 0,
    ht_amount DOUBLE NOT NULL,
    tax_amount DOUBLE NOT NULL,
    place_served VARCHAR(20),
    time_served VARCHAR(20),
    PRIMARY KEY (ticket, line)
);

CREATE TABLE payments (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    ticket VARCHAR(50) NOT NULL,
    name VARCHAR(50) NOT NULL,
    total DOUBLE NOT NULL,
    origin VARCHAR(50)
);

CREATE TABLE entetes (
    ticket VARCHAR(50) NOT NULL PRIMARY KEY,
    num_doc INT NOT NULL UNIQUE,
    paid BOOLEAN NOT NULL DEFAULT FALSE,
    date DATETIME NOT NULL
);

CREATE TABLE duplicatas (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    ticket_number INT NOT NULL,
    ticket VARCHAR(50) NOT NULL,
    type_doc VARCHAR(30) NOT NULL,
    user_id VARCHAR(50),
    num_doc INT,
    impression_number BIGINT NOT NULL,
    date DATETIME NOT NULL
);

CREATE TABLE prints (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    ticket VARCHAR(50) NOT NULL,
    label VARCHAR(30) NOT NULL,
    numero_order INT NOT NULL,
    printer VARCHAR(100),
    date DATETIME NOT NULL
);

CREATE TABLE tickets_avoir (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    ticket VARCHAR(50),
    amount DOUBLE NOT NULL,
    date_creation DATETIME NOT NULL,
    date_expire DATETIME NOT NULL,
    origin VARCHAR(50)
);
